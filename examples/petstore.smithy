$version: "2"

namespace example.petstore

use smithplates.http#problem

/// A small pet store.
@title("Pet Store")
service PetStore {
    version: "2024-06-01"
    operations: [ListPets, GetPet, CreatePet, UpdatePet, GetInventory]
    errors: [ServiceUnavailable]
}

/// Lists the pets of one kind.
@tags(["pets"])
@readonly
@http(method: "GET", uri: "/pets")
operation ListPets {
    input := {
        @httpQuery("limit")
        limit: Integer

        @httpQuery("kind")
        kind: Kind
    }
    output := {
        @required
        pets: PetList
    }
}

@tags(["pets"])
@readonly
@http(method: "GET", uri: "/pets/{petId}")
operation GetPet {
    input := {
        @required
        @httpLabel
        petId: String

        @httpHeader("X-Request-Id")
        requestId: String
    }
    output := {
        @httpHeader("ETag")
        etag: String

        @required
        pet: Pet
    }
    errors: [PetNotFound]
}

@tags(["pets"])
@http(method: "POST", uri: "/pets", code: 201)
operation CreatePet {
    input := {
        @required
        name: String

        @required
        kind: Kind

        size: Size
        born: Timestamp
        marking: Marking
    }
    output := {
        @required
        pet: Pet
    }
}

@tags(["pets"])
@idempotent
@http(method: "PUT", uri: "/pets/{petId}", code: 204)
operation UpdatePet {
    input := {
        @required
        @httpLabel
        petId: String

        nickName: String
        age: Integer
    }
    errors: [PetNotFound]
}

@tags(["store"])
@readonly
@http(method: "GET", uri: "/store/inventory")
operation GetInventory {
    output := {
        @required
        counts: Inventory
    }
}

structure Pet {
    @required
    petId: String

    @required
    name: String

    @required
    kind: Kind

    nickName: String
    age: Integer
    size: Size
    born: Timestamp
    marking: Marking
}

list PetList {
    member: Pet
}

map Inventory {
    key: String
    value: Integer
}

enum Kind {
    DOG = "dog"
    CAT = "cat"
}

intEnum Size {
    SMALL = 1
    LARGE = 2
}

union Marking {
    color: String
    spots: Integer
}

@error("client")
@httpError(404)
structure PetNotFound {
    @required
    message: String
}

@error("server")
@httpError(503)
@problem(type: "https://example.com/problems/unavailable", title: "Service unavailable", detail: "Try again later.")
structure ServiceUnavailable {}
