/*
 * Renders a hand-built petstore service once and checks the Python files it writes. During
 * initialisation the fixture object renders into a fresh temporary folder and keeps the written
 * paths relative to the petstore package folder; written filters those paths by prefix and lines
 * reads one file. The fixtures carry quotes, backslashes, a two-line description, a 1000-valued
 * enum member, an epoch-seconds timestamp, BigDecimal and List[Timestamp] members and every body
 * binding form. The tests check escaping, number formatting, imports and request shapes.
 */
package com.jacoby6000.smithplates.http.service.renderer

import com.jacoby6000.smithplates.http.model.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import software.amazon.smithy.model.shapes.ShapeId

import java.nio.file.Files
import scala.jdk.CollectionConverters.*

object HttpCodegenRendererTest {

  /**
   * Input members default to required with no timestamp format; optional ones are made with copy.
   */
  private def member(name: String, typeName: String, binding: HttpInputMemberBinding) =
    HttpOperationInputMember(name, typeName, required = true, binding, None)

  private val petId = member("petId", "String", HttpInputMemberBinding.PathLabel("petId"))
  private val limit = member("limit", "Integer", HttpInputMemberBinding.Query("limit")).copy(required = false)
  private val budget = member("budget", "BigDecimal", HttpInputMemberBinding.Header("X-Budget")).copy(required = false)
  private val variant = HttpResponseVariant("Pet", 200, Some("application/json"), Nil, Nil)
  private val notFound = HttpResponseVariant("PetNotFound", 404, Some("application/json"), Nil, Nil)
  /**
   * The documentation holds quotes and a backslash, which must come out escaped in the API base
   * and client docstrings.
   */
  private val getPet = HttpOperation("GetPet", "GET", "/pets/{petId}", Some("Gets a \"pet\" from C:\\pets"), List(petId, limit, budget),
    HttpOperationBodyBinding.None, HttpResponseBinding(Some(variant), List(variant, notFound)))
  /**
   * UpdatePet sends two of its members as the body, TagPet sends one, and RenamePet sends its
   * whole input as a document.
   */
  private val updatePet = HttpOperation("UpdatePet", "PUT", "/pets/{petId}", None,
    List(petId, member("nickName", "String", HttpInputMemberBinding.Payload("nickName")), member("age", "Integer", HttpInputMemberBinding.Payload("age"))),
    HttpOperationBodyBinding.Members(List(member("nickName", "String", HttpInputMemberBinding.Payload("nickName")), member("age", "Integer", HttpInputMemberBinding.Payload("age")))),
    HttpResponseBinding(Some(variant), List(variant)))
  private val at = member("at", "List[Timestamp]", HttpInputMemberBinding.Payload("at"))
  private val tagPet = HttpOperation("TagPet", "POST", "/pets/{petId}/tags", None, List(petId, at),
    HttpOperationBodyBinding.Members(List(at)), HttpResponseBinding(Some(variant), List(variant)))
  private val renamePet = HttpOperation("RenamePet", "PATCH", "/pets/{petId}/name", None,
    List(petId, member("nickName", "String", HttpInputMemberBinding.Payload("nickName")).copy(required = false)),
    HttpOperationBodyBinding.Document(ShapeId.from("example.petstore#RenamePetInput")), HttpResponseBinding(Some(variant), List(variant)))

  /**
   * PetNotFound is both a structure and a service error with a problem binding, so its model
   * becomes a Problem subclass; Size's HUGE value of 1000 checks that numbers render without
   * grouping.
   */
  private val service = HttpService(
    ShapeId.from("example.petstore#PetStore"), Some("Pet Store"), Some("Sells pets.\nPaths look like C:\\pets and end in \"quotes\""), "2024-01-01",
    List(HttpRouteGroup("pets", List(getPet, updatePet, tagPet, renamePet))),
    List(HttpServiceError("PetNotFound", 404, Some(HttpProblemBinding("https://example.com/not-found", "Pet \"not\" found", None)))),
    List(
      HttpStructure("Pet", List(
        HttpStructureMember("name", "String", required = true, None),
        HttpStructureMember("born", "Timestamp", required = false, None),
        HttpStructureMember("owners", "List[Map[String, Owner]]", required = false, None),
        HttpStructureMember("size", "Size", required = false, None),
        HttpStructureMember("prices", "List[BigDecimal]", required = false, None))),
      HttpStructure("Owner", List(HttpStructureMember("seen", "Timestamp", required = true, Some(HttpTimestampFormat.EpochSeconds)))),
      HttpStructure("PetNotFound", Nil),
      HttpStructure("MarkingSpots", Nil)
    ),
    List(HttpUnion("Marking", List(HttpUnionMember("spots", "MarkingSpots", None), HttpUnionMember("owner", "Owner", None)))), Nil,
    List(HttpIntEnum("Size", List(HttpIntEnumMember("SMALL", 1), HttpIntEnumMember("HUGE", 1000))))
  )

  private val view = HttpCodegenTemplateView("petstore", "petstore.models", Map.empty, service, None)

  private val out = Files.createTempDirectory("render")
  /**
   * Rendering happens once, when the object is first used, and every test reads the same files.
   */
  private val files = HttpCodegenRenderer.render(view, out).map(file => out.resolve("petstore").relativize(file).toString)

  def written(prefixes: String*): Set[String] = files.filter(file => prefixes.exists(file.startsWith)).toSet
  def lines(file: String): List[String] = Files.readAllLines(out.resolve("petstore").resolve(file)).asScala.toList
}

class HttpCodegenRendererTest {
  import HttpCodegenRendererTest.*

  @Test def modelsCarryFieldsImportsProblemDefaultsAndRawNumbers(): Unit = {
    // Every structure, union and enum gets its own snake_case file, empty structures included;
    // this service has no string enums.
    assertEquals(Set("models/problem.py", "models/__init__.py", "models/pet.py", "models/owner.py", "models/pet_not_found.py", "models/size.py",
      "models/marking.py", "models/marking_spots.py"), written("models/"))
    val pet = lines("models/pet.py")
    List("from datetime import datetime", "from petstore.models.owner import Owner", "from petstore.models.size import Size",
      "class Pet(BaseModel):", "    name: str = Field(...)", "    owners: list[dict[str, Owner]] | None = Field(default=None)")
      .foreach(line => assertTrue(pet.contains(line), line))
    val owner = lines("models/owner.py")
    // An epoch-seconds timestamp renders as float, so Owner needs no datetime import, and it does
    // not import itself.
    assertTrue(owner.contains("    seen: float = Field(...)"))
    assertFalse(owner.exists(line => line.contains("datetime") || line.contains("import Owner")))
    val notFound = lines("models/pet_not_found.py")
    assertTrue(notFound.contains("class PetNotFound(Problem):"))
    // The problem title becomes the field default, with its quotes escaped.
    assertTrue(notFound.contains("    title: str | None = Field(default=\"Pet \\\"not\\\" found\")"))
    assertTrue(lines("models/size.py").contains("    HUGE = 1000"))
    val marking = lines("models/marking.py")
    // Marking imports MarkingSpots under an alias, and its member uses that alias.
    List("from petstore.models.marking_spots import MarkingSpots as MarkingSpotsShape", "from petstore.models.owner import Owner",
      "    spots: MarkingSpotsShape", "    owner: Owner").foreach(line => assertTrue(marking.contains(line), line))
  }

  @Test def serverRoutesTheOperations(): Unit = {
    assertEquals(Set("api_exceptions.py", "api_exception_handler.py", "api_response.py", "app_factory.py", "app_services.py",
      "operation_bindings.py", "apis/__init__.py", "apis/pets_api_base.py", "apis/pets_api.py"),
      files.filterNot(file => List("models/", "client/", "clients/").exists(file.startsWith)).toSet)
    val routes = lines("apis/pets_api.py")
    // The line after the decorator opening carries the route's uri.
    assertEquals("    \"/pets/{petId}\",", routes(routes.indexOf("@router.get(") + 1))
    assertTrue(routes.contains("    nick_name: str = Body(..., alias=\"nickName\"),"))
    assertTrue(routes.contains("    age: int = Body(...),"))
    // A document body binding becomes a single Body parameter of the input type.
    assertTrue(routes.contains("    rename_pet_input: RenamePetInput = Body(None),"))
    assertTrue(lines("apis/pets_api_base.py").contains("        \"\"\"Gets a \\\"pet\\\" from C:\\\\pets\"\"\""))
    val description = lines("app_factory.py").dropWhile(!_.contains("description="))
    // The description becomes a triple-quoted string across two lines, with backslashes doubled
    // and quotes escaped.
    assertEquals(List("        description=\"\"\"Sells pets.", "Paths look like C:\\\\pets and end in \\\"quotes\\\"\"\"\","), description.take(2))
    assertTrue(lines("api_exceptions.py").contains("class PetNotFoundApiError(Exception):"))
  }

  @Test def everyFileThatNamesDecimalOrDatetimeImportsIt(): Unit =
    List("Decimal" -> "from decimal import Decimal", "datetime" -> "from datetime import datetime").foreach { (name, importLine) =>
      // Decimal and datetime are named by the same four files: Pet has a BigDecimal list and an
      // unformatted timestamp, and the pets operations take a BigDecimal header and a
      // List[Timestamp] body; every such file must import the name.
      val naming = files.filter(file => lines(file).exists(_.contains(name)))
      assertEquals(Set("models/pet.py", "apis/pets_api_base.py", "apis/pets_api.py", "clients/pets_client.py"), naming.toSet)
      naming.foreach(file => assertTrue(lines(file).exists(_.startsWith(importLine)), file))
    }

  @Test def clientCallsTheOperations(): Unit = {
    assertEquals(Set("client/client_registry.py", "client/client_response.py", "client/operation_bindings.py", "clients/__init__.py",
      "clients/pets_client.py"), written("client/", "clients/"))
    val client = lines("clients/pets_client.py")
    assertTrue(client.contains("    async def get_pet("))
    assertTrue(client.contains("        \"\"\"Gets a \\\"pet\\\" from C:\\\\pets\"\"\""))
    // Query parameters whose value is None are dropped, and the BigDecimal header is not among
    // them.
    assertEquals("            headers=headers, params={name: value for name, value in {\"limit\": limit}.items() if value is not None},",
      client(client.indexOf("            f\"{self._base_url}/pets/{pet_id}\",") + 1))
    assertTrue(client.contains("from pydantic_core import to_jsonable_python  # noqa: F401"))
    // With a single body member, the client sends that member's value itself rather than an
    // object.
    assertTrue(client.contains("            headers=headers, json=to_jsonable_python(at, exclude_none=True),"))
  }
}
