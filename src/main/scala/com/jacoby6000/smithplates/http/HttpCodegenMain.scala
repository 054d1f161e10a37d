package com.jacoby6000.smithplates.http

import com.jacoby6000.smithplates.http.service.renderer.{HttpCodegenRenderer, HttpCodegenTemplateView}

import java.nio.file.Path
import scala.util.{Failure, Success, Try}

/** Writes the Python package of one service of a Smithy model and prints the files written. */
object HttpCodegenMain {

  private val usage = "usage: HttpCodegenMain <Smithy model file> <service shape id> <Python package> <output folder>"

  def main(args: Array[String]): Unit = if (run(args) != 0) sys.exit(1)

  /** Does the work of `main` and returns its exit status. */
  def run(args: Array[String]): Int = args match {
    case Array(modelFile, serviceId, packageName, outputDir) =>
      Try(HttpServiceBuilder.build(List(Path.of(modelFile)), serviceId)) match {
        case Success(service) =>
          val view = HttpCodegenTemplateView(packageName, s"$packageName.models", Map.empty, service, None)
          HttpCodegenRenderer.render(view, Path.of(outputDir)).foreach(println)
          0
        case Failure(error) => refuse(error.getMessage)
      }
    case _ => refuse(s"expected 4 arguments, got ${args.length}")
  }

  private def refuse(reason: String): Int = {
    Console.err.println(reason)
    Console.err.println(usage)
    1
  }
}
