/*
 * Runs the command-line entry point end to end, against the example petstore model and against bad
 * arguments. The run helper calls HttpCodegenMain.run with Scala's Console output and error
 * redirected to buffers, returning the exit status and both texts. The success test checks the
 * exact set of generated files, that every written path is printed on its own line, and a few
 * rendered lines. The failure test checks for status 1 with both the reason and the usage line on
 * standard error.
 */
package com.jacoby6000.smithplates.http

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*

class HttpCodegenMainTest {

  /**
   * Console.withOut and withErr redirect only Scala's Console, which is what run prints through.
   */
  private def run(args: String*): (Int, String, String) = {
    val out = new ByteArrayOutputStream
    val err = new ByteArrayOutputStream
    val status = Console.withOut(out)(Console.withErr(err)(HttpCodegenMain.run(args.toArray)))
    (status, out.toString, err.toString)
  }

  @Test def writesTheExamplePackage(): Unit = {
    val outputDir = Files.createTempDirectory("petstore")
    val (status, printed, _) = run("examples/petstore.smithy", "example.petstore#PetStore", "petstore", outputDir.toString)
    assertEquals(0, status)
    val packageDir = outputDir.resolve("petstore")
    // Paths are made relative to the package folder, so the expected names carry no temporary
    // prefix.
    val files = Files.walk(packageDir).iterator.asScala.filter(Files.isRegularFile(_)).map(packageDir.relativize(_).toString).toSet
    val models = List("problem", "__init__", "create_pet_input", "create_pet_output", "get_inventory_output", "get_pet_input",
      "get_pet_output", "list_pets_input", "list_pets_output", "pet", "pet_not_found", "service_unavailable", "update_pet_input",
      "marking", "kind", "size").map(name => s"models/$name.py")
    val server = List("api_exceptions", "api_exception_handler", "api_response", "app_factory", "app_services", "operation_bindings",
      "apis/__init__", "apis/pets_api_base", "apis/pets_api", "apis/store_api_base", "apis/store_api").map(name => s"$name.py")
    val client = List("client/client_registry", "client/client_response", "client/operation_bindings", "clients/__init__",
      "clients/pets_client", "clients/store_client").map(name => s"$name.py")
    assertEquals((models ++ server ++ client).toSet, files)
    // The printed lines are the paths render returned, so they are compared with the found files
    // resolved back against the package folder.
    assertEquals(files.map(packageDir.resolve(_).toString), printed.linesIterator.toSet)

    def lines(file: String) = Files.readAllLines(packageDir.resolve(file)).asScala
    assertTrue(lines("models/service_unavailable.py").contains("    detail: str | None = Field(default=\"Try again later.\")"))
    assertTrue(lines("models/size.py").contains("    LARGE = 2"))
    assertTrue(lines("apis/store_api.py").contains("    \"/store/inventory\","))
    assertTrue(lines("app_factory.py").contains("        title=\"Pet Store\","))
    assertTrue(lines("clients/pets_client.py").contains("            headers=headers, json=to_jsonable_python({\"nickName\": nick_name, \"age\": age}, exclude_none=True),"))
  }

  @Test def refusesWrongArgumentsWithUsage(): Unit = {
    // The three failing inputs are a wrong argument count, a model file that does not exist and a
    // service id absent from the model; each reason must appear in standard error.
    List(
      List("examples/petstore.smithy") -> "expected 4 arguments, got 1",
      List("missing.smithy", "example.petstore#PetStore", "petstore", "out") -> "missing.smithy",
      List("examples/petstore.smithy", "example.petstore#Nope", "petstore", "out") -> "example.petstore#Nope"
    ).foreach { (args, reason) =>
      val (status, _, err) = run(args*)
      assertEquals(1, status)
      assertTrue(err.contains(reason), err)
      assertTrue(err.contains("usage: HttpCodegenMain <Smithy model file> <service shape id> <Python package> <output folder>"))
    }
  }
}
