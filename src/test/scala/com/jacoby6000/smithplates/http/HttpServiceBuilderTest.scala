/*
 * Checks HttpServiceBuilder against the petstore.smithy test resource. The companion object builds
 * the service lazily, once, and shares it across the tests; operation finds an operation by name
 * across all route groups and fails through get when it is absent. The tests cover service
 * metadata and grouping, input bindings and body forms, response variants, service errors with and
 * without a problem trait, reached shapes with their type names, and an unknown service id.
 */
package com.jacoby6000.smithplates.http

import com.jacoby6000.smithplates.http.model.*
import com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.*
import java.nio.file.Paths
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import software.amazon.smithy.model.shapes.ShapeId

object HttpServiceBuilderTest {
  val modelFile = Paths.get(getClass.getResource("/petstore.smithy").toURI)
  lazy val service = HttpServiceBuilder.build(List(modelFile), "example.petstore#PetStore")
  def operation(name: String) = service.routeGroups.flatMap(_.operations).find(_.name == name).get
}

class HttpServiceBuilderTest {
  import HttpServiceBuilderTest.*

  @Test def serviceAndRouteGroups(): Unit = {
    assertEquals((ShapeId.from("example.petstore#PetStore"), Some("Pet Store"), Some("Sells pets."), "2024-06-01"),
      (service.shapeId, service.title, service.documentation, service.version))
    // Groups are sorted by tag and the operations within a group by shape id, and an untagged
    // operation lands in default.
    assertEquals(List("default" -> List("Ping"), "pet_photos" -> List("PutPhoto"), "pets" -> List("CreatePet", "GetPet")),
      service.routeGroups.map(group => group.tag -> group.operations.map(_.name)))
    val createPet = operation("CreatePet")
    assertEquals(("POST", "/pets", Some("Adds a pet.")), (createPet.method, createPet.uri, createPet.documentation))
  }

  @Test def inputMembersAndBodyBindings(): Unit = {
    val getPet = operation("GetPet")
    assertEquals(List(
      HttpOperationInputMember("id", "String", true, PathLabel("id"), None),
      HttpOperationInputMember("verbose", "Boolean", false, Query("v"), None),
      HttpOperationInputMember("since", "Timestamp", false, Header("If-Modified-Since"), Some(HttpTimestampFormat.HttpDate))
    ), getPet.inputMembers)
    // GetPet binds every member to a label, query or header, so it has no body.
    assertEquals(HttpOperationBodyBinding.None, getPet.bodyBinding)
    val body = List(
      HttpOperationInputMember("name", "String", true, Payload("name"), None),
      HttpOperationInputMember("born", "Timestamp", false, Payload("born"), Some(HttpTimestampFormat.EpochSeconds))
    )
    // CreatePet mixes payload members with others, so only its two payload members form the body;
    // PutPhoto binds all its members to the body, so its whole input is the document.
    assertEquals(HttpOperationBodyBinding.Members(body), operation("CreatePet").bodyBinding)
    assertEquals(HttpOperationBodyBinding.Document(ShapeId.from("example.petstore#PutPhotoInput")), operation("PutPhoto").bodyBinding)
  }

  @Test def responseVariants(): Unit = {
    def variant(name: String, code: Int, mediaType: Option[String], headers: (String, String)*) =
      HttpResponseVariant(name, code, mediaType, headers.toList, Nil)
    // These service errors have no body bindings, so their media type is None, and they follow the
    // operation's own errors in service order.
    val serviceVariants = List(variant("ServerFault", 500, None), variant("Throttled", 429, None), variant("Invalid", 400, None))
    val getPetOutput = variant("GetPetOutput", 200, Some("application/json"), "etag" -> "ETag")
    assertEquals(HttpResponseBinding(Some(getPetOutput),
      getPetOutput :: variant("NotFound", 404, Some("application/json"), "reason" -> "X-Reason") :: serviceVariants),
      operation("GetPet").responseBinding)
    // CreatePet returns Unit, which gives the __empty__ variant.
    assertEquals(variant("__empty__", 201, None) :: serviceVariants, operation("CreatePet").responseBinding.allVariants)
    // The payload target's mediaType trait replaces the application/json default.
    assertEquals(Some(variant("PutPhotoOutput", 200, Some("image/png"))), operation("PutPhoto").responseBinding.successVariant)
  }

  @Test def serviceErrorsWithAndWithoutProblem(): Unit = {
    assertEquals(List(
      HttpServiceError("ServerFault", 500, Some(HttpProblemBinding("about:blank", "Fault", Some("Try later")))),
      HttpServiceError("Throttled", 429, None),
      HttpServiceError("Invalid", 400, Some(HttpProblemBinding("https://example.com/invalid", "Invalid", None)))
    ), service.serviceErrors)
  }

  @Test def reachedShapesAndTypeNames(): Unit = {
    assertEquals(List("CreatePetInput", "GetPetInput", "GetPetOutput", "Invalid", "NotFound", "Pet", "PutPhotoInput", "PutPhotoOutput",
      "ServerFault", "Throttled"), service.structures.map(_.name))
    // The resolver names byte, short and integer targets all Integer, and it nests collection
    // names, as Map[String, List[String]] shows.
    assertEquals(List("Integer", "Integer", "Integer", "Long", "Float", "Double", "BigInteger", "BigDecimal", "Boolean", "Blob", "Document",
      "Timestamp", "List[String]", "Map[String, List[String]]", "Kind", "Size", "Shape"),
      service.structures.find(_.name == "Pet").get.members.map(_.typeName))
    assertEquals(List(HttpUnion("Shape", List(HttpUnionMember("none", "Unit", None), HttpUnionMember("pet", "Pet", None)))), service.unions)
    // An enum member without an explicit value takes its name as its value, as CAT does.
    assertEquals(List(HttpStringEnum("Kind", List(HttpStringEnumMember("DOG", "dog"), HttpStringEnumMember("CAT", "CAT")))), service.stringEnums)
    assertEquals(List(HttpIntEnum("Size", List(HttpIntEnumMember("SMALL", 1), HttpIntEnumMember("LARGE", 2)))), service.intEnums)
  }

  @Test def unknownServiceIsRejected(): Unit = {
    val error = assertThrows(classOf[IllegalArgumentException], () => HttpServiceBuilder.build(List(modelFile), "example.petstore#Nope"))
    assertTrue(error.getMessage.contains("example.petstore#Nope"))
  }
}
