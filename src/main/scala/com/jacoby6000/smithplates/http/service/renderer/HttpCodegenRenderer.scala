/*
 * Renders the precompiled Scalate templates into the files of one Python package. Templates are
 * registered by uri in a fixed map, and a TemplateEngine whose load looks each uri up in that map
 * serves both top-level renders and fragments that other templates include. render first lists
 * every file as a template uri, a path inside the package and extra attributes, then renders and
 * writes them in that order. Each render binds ctx to the view unless the entry supplies its own
 * ctx, and model files also get the import flags from memberImports.
 */
package com.jacoby6000.smithplates.http.service.renderer

import com.jacoby6000.smithplates.http.{HttpModelTypeNames, HttpSmithyTypeResolver}
import com.jacoby6000.smithplates.http.model.*
import org.fusesource.scalate.{Binding, DefaultRenderContext, RenderContext, Template, TemplateEngine, TemplateSource}
import scalate.precompiled.python.src.http.{client, models, server}

import java.io.{PrintWriter, StringWriter}
import java.nio.file.{Files, Path}
import java.text.NumberFormat
import java.util.Locale

/** Renders the precompiled templates into the files of one Python package. */
object HttpCodegenRenderer {

  /**
   * Adapts a precompiled render function to the Template interface, so functions and template
   * classes can share one map.
   */
  private def template(body: RenderContext => Unit): Template = new Template {
    def render(context: RenderContext): Unit = body(context)
  }

  /** The one version of each template that renders, by the uri the engine knows it under. */
  private val templates: Map[String, Template] = Map(
    "models/problem" -> template(models.ProblemSsp.render),
    "models/__init__" -> template(models.ScalateInitSsp.render),
    "models/structure" -> template(models.StructureSsp.render),
    "fragments/models/member_field" -> new models.fragments.models.MemberFieldSsp,
    "models/union" -> template(models.UnionSsp.render),
    "models/string_enum" -> template(models.StringEnumSsp.render),
    "models/int_enum" -> template(models.IntEnumSsp.render),
    "server/api_exceptions" -> template(server.ApiExceptionsSsp.render),
    "server/api_exception_handler" -> template(server.$_scalate_$api_exception_handler_ssp.$_scalate_$render),
    "server/api_response" -> template(server.ApiResponseSsp.render),
    "server/app_factory" -> template(server.AppFactorySsp.render),
    "server/app_services" -> template(server.AppServicesSsp.render),
    "server/operation_bindings" -> template(server._scalate_operation_bindings_ssp.render),
    "server/apis/__init__" -> new server.apis.ApisTemplate,
    "server/fastapi/route_group_protocol" -> new server.fastapi.$_scalate_$route_group_protocol_ssp,
    "server/fastapi/route_group_routes" -> new server.fastapi.$_scalate_$route_group_routes_ssp,
    "client/client_registry" -> new client.ClientRegistryTemplate,
    "client/client_response" -> new client.ClientResponseTemplate,
    "client/operation_bindings" -> new client.OperationBindingsTemplate,
    "client/clients/__init__" -> new client.clients.ScalateInitSsp,
    "client/httpx/route_group_client" -> new client.httpx.RouteGroupClientSsp
  )

  /** Finds every template, a fragment that another template renders included, among the registered ones. */
  private val engine = new TemplateEngine {
    // The output is Python source, so text is written without HTML escaping.
    escapeMarkup = false
    // Every load, including a template's load of a fragment such as fragments/models/member_field,
    // is answered from the map; an unregistered uri throws NoSuchElementException.
    override def load(source: TemplateSource, extraBindings: Iterable[Binding]): Template = templates(source.uri)
  }

  /**
   * Example: GetPetOutput becomes get_pet_output, and HTTPServer becomes http_server because the
   * second rule splits an upper-case run before its last capital.
   */
  private def snakeCase(name: String): String =
    name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase

  /** Writes the package under `outputDir` and returns the files written. */
  def render(view: HttpCodegenTemplateView, outputDir: Path): List[Path] = {
    val service = view.service
    def file(uri: String, fileName: String, attributes: (String, Any)*) = (uri, fileName, attributes.toMap)
    def model(uri: String, name: String, members: List[(String, Option[HttpTimestampFormat])], attributes: (String, Any)*) =
      // Model files get packageName set to the models package, then the import attributes, then
      // the caller's attributes.
      file(uri, s"models/${snakeCase(name)}.py", ("packageName" -> view.modelsPackageName) +: (memberImports(service, name, members) ++ attributes)*)
    val files =
      List(file("models/problem", "models/problem.py"), file("models/__init__", "models/__init__.py")) ++
        service.structures.map { structure =>
          // A structure that is also a service error with a problem trait gets that binding; any
          // other structure gets None.
          val problemBinding = service.serviceErrors.find(_.name == structure.name).flatMap(_.problemBinding)
          model("models/structure", structure.name, structure.members.map(m => (m.typeName, m.timestampFormat)),
            "structure" -> structure, "structureMembers" -> structure.members, "problemBinding" -> problemBinding)
        } ++
        service.unions.map(union => model("models/union", union.name, union.members.map(m => (m.typeName, m.timestampFormat)), "union" -> union)) ++
        service.stringEnums.map(e => file("models/string_enum", s"models/${snakeCase(e.name)}.py", "stringEnum" -> e)) ++
        service.intEnums.map(e => file("models/int_enum", s"models/${snakeCase(e.name)}.py", "intEnum" -> e)) ++
        List("api_exceptions", "api_exception_handler", "api_response", "app_factory", "app_services", "operation_bindings")
          .map(name => file(s"server/$name", s"$name.py")) ++
        List(file("server/apis/__init__", "apis/__init__.py")) ++
        service.routeGroups.flatMap { group =>
          // Each route group renders three files with ctx replaced by a view whose routeGroup is
          // that group; a tag of pets yields apis/pets_api_base.py, apis/pets_api.py and
          // clients/pets_client.py.
          val groupView = "ctx" -> view.copy(routeGroup = Some(group))
          List(
            file("server/fastapi/route_group_protocol", s"apis/${group.tag}_api_base.py", groupView),
            file("server/fastapi/route_group_routes", s"apis/${group.tag}_api.py", groupView),
            file("client/httpx/route_group_client", s"clients/${group.tag}_client.py", groupView)
          )
        } ++
        List("client_registry", "client_response", "operation_bindings").map(name => file(s"client/$name", s"client/$name.py")) ++
        List(file("client/clients/__init__", "clients/__init__.py"))

    // Dots in the package name become folders, so acme.petstore writes under
    // outputDir/acme/petstore.
    val packageDir = outputDir.resolve(view.packageName.replace('.', '/'))
    files.map { (uri, fileName, attributes) =>
      val file = packageDir.resolve(fileName)
      // Parents are created for each file because entries reach into models, apis, client and
      // clients.
      Files.createDirectories(file.getParent)
      // The entry's attributes are added after the default ctx, so a route-group ctx replaces it.
      Files.writeString(file, renderTemplate(uri, Map("ctx" -> view) ++ attributes))
      file
    }
  }

  private def renderTemplate(uri: String, attributes: Map[String, Any]): String = {
    val out = new StringWriter
    val context = new DefaultRenderContext(uri, engine, new PrintWriter(out))
    // Numbers render as plain integers with no grouping, independent of the default locale, so an
    // int enum value of 1000 appears as 1000 rather than 1,000.
    val numberFormat = NumberFormat.getIntegerInstance(Locale.ROOT)
    numberFormat.setGroupingUsed(false)
    context.numberFormat = numberFormat
    attributes.foreach((name, value) => context.attributes(name) = value)
    engine.load(uri).render(context)
    out.toString
  }

  /** `importTypeNames`, `needsDatetimeImport` and `needsDecimalImport` of a model whose members have these types and timestamp formats. */
  private def memberImports(service: HttpService, modelName: String, members: List[(String, Option[HttpTimestampFormat])]): List[(String, Any)] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
    // A member adds every structure, union or enum named inside its type, plus the type name
    // itself when it is neither simple nor a collection; for Pet's members List[Map[String,
    // Owner]] and Size this gives Owner and Size.
    val importTypeNames = members.flatMap { (typeName, _) =>
      HttpModelTypeNames.referencedModelTypeNames(typeName, structureNames, unionNames, enumNames) ++
        (if (HttpSmithyTypeResolver.isStructureTypeName(typeName)) List(typeName) else Nil)
    }
    // datetime is needed for any nested Timestamp such as List[Timestamp], and for a bare
    // Timestamp unless it is formatted as epoch seconds or HTTP date, so Owner's epoch-seconds
    // seen needs none.
    val needsDatetimeImport = members.exists { (typeName, format) =>
      typeName.split("[\\[\\], ]+").contains("Timestamp") &&
        (typeName != "Timestamp" || !format.exists(f => f == HttpTimestampFormat.EpochSeconds || f == HttpTimestampFormat.HttpDate))
    }
    // The model's own name is removed so a self-referencing model does not import itself, and the
    // rest are deduplicated and sorted; needsDecimalImport is set by any BigDecimal token, as in
    // List[BigDecimal].
    List("importTypeNames" -> importTypeNames.distinct.filterNot(_ == modelName).sorted, "needsDatetimeImport" -> needsDatetimeImport,
      "needsDecimalImport" -> members.exists((typeName, _) => typeName.split("[\\[\\], ]+").contains("BigDecimal")))
  }
}
