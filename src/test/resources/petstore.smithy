$version: "2"

namespace example.petstore

use smithplates.http#problem

/// Sells pets.
@title("Pet Store")
service PetStore {
    version: "2024-06-01"
    operations: [GetPet, CreatePet, PutPhoto, Ping, Internal]
    errors: [ServerFault, Throttled, Invalid]
}

@tags(["Pets"])
@readonly
@http(method: "GET", uri: "/pets/{id}")
operation GetPet {
    input := {
        @required @httpLabel id: String
        @httpQuery("v") verbose: Boolean
        @httpHeader("If-Modified-Since") @timestampFormat("http-date") since: Timestamp
    }
    output := {
        @httpHeader("ETag") etag: String
        @required pet: Pet
    }
    errors: [NotFound]
}

/// Adds a pet.
@tags(["Pets", "Admin"])
@http(method: "POST", uri: "/pets", code: 201)
operation CreatePet {
    input := {
        @httpQuery("owner") owner: String
        @required name: String
        born: EpochTime
    }
}

@tags(["Pet Photos"])
@idempotent
@http(method: "PUT", uri: "/photo")
operation PutPhoto {
    input := { @httpPayload photo: Photo }
    output := { @httpPayload photo: Photo }
}

@readonly
@http(method: "GET", uri: "/ping")
operation Ping {}

operation Internal {}

@mediaType("image/png")
blob Photo

@timestampFormat("epoch-seconds")
timestamp EpochTime

structure Pet {
    a: Byte, b: Short, c: Integer, d: Long, e: Float, f: Double, g: BigInteger, h: BigDecimal
    i: Boolean, j: Blob, k: Document, l: Timestamp, m: Names, n: Scores, o: Kind, p: Size, q: Shape
}

list Names { member: String }
map Scores { key: String, value: Names }
enum Kind {
    DOG = "dog"
    CAT
}
intEnum Size {
    SMALL = 1
    LARGE = 2
}
union Shape { none: Unit, pet: Pet }

@error("client") @httpError(404)
structure NotFound { @httpHeader("X-Reason") reason: String, message: String }

@error("server") @problem(type: "about:blank", title: "Fault", detail: "Try later")
structure ServerFault {}

@error("client") @httpError(429)
structure Throttled {}

@error("client") @problem(type: "https://example.com/invalid", title: "Invalid")
structure Invalid {}

structure Orphan {}
