/*
 * Renders one field line of a Python model class for a single structure member. The line holds the
 * member's name, its Python type annotation, an optional "| None" suffix, and a `Field(...)`
 * default. `render` reaches the type through `structureMemberPythonType`, then
 * `httpMemberPythonType`, then `pythonTypeName`. The companion object also holds private helpers
 * that build Python names, string literals, FastAPI parameter bindings, service-call expressions
 * and HTTP client code for the same models. They all work from the `HttpOperation`, `HttpService`
 * and member types.
 */
package scalate.precompiled.python.src.http.models.python.src.http.models.fragments.models

import org.fusesource.scalate.{ RenderContext, Template }
import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import com.jacoby6000.smithplates.http.model.HttpInputMemberBinding._
import com.jacoby6000.smithplates.http.model.HttpOperation
import com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding
import com.jacoby6000.smithplates.http.model.HttpOperationInputMember
import com.jacoby6000.smithplates.http.model.HttpProblemBinding
import com.jacoby6000.smithplates.http.model.HttpService
import com.jacoby6000.smithplates.http.model.HttpServiceError
import com.jacoby6000.smithplates.http.model.HttpStructureMember
import com.jacoby6000.smithplates.http.model.HttpTimestampFormat
import com.jacoby6000.smithplates.http.model.HttpUnionMember

/**
 * Scalate instantiates this class as the template and passes its render context to the companion
 * object's `render`.
 */
class MemberFieldSsp extends Template {
  def render(context: RenderContext): Unit = MemberFieldSsp.render(context)
}
object MemberFieldSsp {
  def render(renderContext: RenderContext): Unit = {
    import renderContext._
    val context = attribute[org.fusesource.scalate.RenderContext]("context")
    // The caller must bind an `HttpStructureMember` under the attribute name "member" before
    // rendering.
    val member = attribute[com.jacoby6000.smithplates.http.model.HttpStructureMember]("member")
    // The four leading spaces place the emitted line inside a Python class body.
    renderContext << ("    ")
    <<<(member.name)
    renderContext << (": ")
    <<<(structureMemberPythonType(member))
    // For example, an optional String member `note` renders as `    note: str | None =
    // Field(default=None)`, while a required Integer `count` renders as `    count: int =
    // Field(...)`.
    if ((!(member.required))) {
      << (" | None")
    }
    renderContext << (" = Field(")
    if (member.required) {
      << ("...")
    } else {
      << ("default=None")
    }
    renderContext << (")\n")
  }

  /**
   * The first regex splits a lowercase letter or digit from a following capital, and the second
   * splits an acronym from the next word. So "GetHTTPResponse" becomes "Get_HTTPResponse", then
   * "Get_HTTP_Response", then "get_http_response".
   */
  private def snakeCase(name: String): String = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase

  /**
   * Container names are unwrapped recursively by fixed prefix lengths: 5 for "List[" and 12 for
   * "Map[String, ". So "List[Map[String, Timestamp]]" maps to "list[dict[str, datetime]]".
   * Unmatched names, such as structure names, pass through unchanged.
   */
  private def pythonTypeName(typeName: String): String = typeName match {
    case value if value.startsWith("List[") =>
      s"list[${pythonTypeName(value.substring(5, value.length - 1))}]"
    case value if value.startsWith("Map[String, ") =>
      s"dict[str, ${pythonTypeName(value.substring(12, value.length - 1))}]"
    case "Boolean"           => "bool"
    case "String"            => "str"
    case "Blob"              => "bytes"
    case "Integer" | "Long"  => "int"
    case "Float"             => "float"
    case "Double"            => "float"
    case "BigInteger"        => "int"
    case "BigDecimal"        => "Decimal"
    case "Timestamp"         => "datetime"
    case "Document"          => "object"
    case "Unit"              => "None"
    case other               => other
  }

  /**
   * Backslashes are escaped first so the backslashes added later are not doubled. "\r\n" is
   * replaced before "\n" and "\r", so a CRLF pair becomes one "\n" rather than two.
   */
  private def pythonStringLiteral(value: String): String = {
    val escaped = value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r\n", "\\n")
      .replace("\n", "\\n")
      .replace("\r", "\\n")

    "\"" + escaped + "\""
  }

  /**
   * Newlines stay literal inside the triple quotes. Escaping every double quote keeps a `"""` in
   * the value from ending the literal early.
   */
  private def pythonMultilineStringLiteral(value: String): String =
    "\"\"\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\"\""

  /**
   * The triple-quoted form is chosen when the text contains a newline or is longer than 100
   * characters, so a 101-character single line is also emitted triple-quoted.
   */
  private def pythonOptionalStringLiteral(value: Option[String]): String =
    value match {
      case None => "None"
      case Some(value)
          if value.contains('\n') || value.length > 100 =>
        pythonMultilineStringLiteral(value)
      case Some(value) => pythonStringLiteral(value)
    }

  private def operationMethodName(operationName: String): String = snakeCase(operationName)

  private def apiModuleName(tag: String): String = s"${tag}_api"

  /**
   * Splits on runs of underscores or hyphens and uppercases only the first character of each part.
   * "pet-store_admin" becomes "PetStoreAdminApiServiceProtocol".
   */
  private def protocolClassName(tag: String): String = {
    val parts = tag
      .split("[_\\-]+")
      .filter(_.nonEmpty)
      .map(part => part.head.toUpper + part.tail)
      .mkString
    s"${parts}ApiServiceProtocol"
  }

  /**
   * Splits on underscores only, so "pet_store" yields "PetStoreRouter".
   */
  private def routerImportAlias(moduleName: String): String = {
    val parts = moduleName
      .split("_")
      .filter(_.nonEmpty)
      .map(part => part.head.toUpper + part.tail)
      .mkString
    s"${parts}Router"
  }

  private def modelsPackageName(packageName: String): String = s"$packageName.models"

  /**
   * Uses the per-type package mapping when one exists, otherwise the shared models package.
   */
  private def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
    ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

  /**
   * With package "app.models", type "PetOwner" imports from "app.models.pet_owner".
   */
  private def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
    s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"

  private def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"

  private def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"

  private def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"

  private def serviceErrorUsesProblem(error: HttpServiceError): Boolean =
    error.problemBinding.isDefined

  private def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
    service.serviceErrors.exists(_.problemBinding.isDefined)

  private def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
    binding.defaultDetail.map(value => pythonStringLiteral(value)).getOrElse("None")

  /**
   * Only a bare Timestamp honours the format: EpochSeconds gives float, HttpDate gives str, and
   * any other or absent format gives datetime. Container types go through `pythonTypeName`, so
   * "List[Timestamp]" is always "list[datetime]".
   */
  private def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
    if (typeName == "Timestamp") {
      timestampFormat match {
        case Some(HttpTimestampFormat.EpochSeconds) => "float"
        case Some(HttpTimestampFormat.HttpDate)     => "str"
        case _                                      => "datetime"
      }
    } else {
      pythonTypeName(typeName)
    }

  private def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String =
    if (required) httpMemberPythonType(typeName, timestampFormat)
    else s"${httpMemberPythonType(typeName, timestampFormat)} | None"

  /**
   * A path label gets an alias only when its name is not already snake_case. "petId" becomes
   * `Path(..., alias="petId")`, while "id" becomes `Path(...)`. Query and header parameters always
   * alias to their wire names.
   */
  private def fastapiParameterBinding(member: HttpOperationInputMember): String =
    member.binding match {
      case _: PathLabel =>
        val pathAlias =
          if (snakeCase(member.name) == member.name) ""
          else s", alias=\"${member.name}\""
        if (member.required) s"Path(...$pathAlias)"
        else s"Path(None$pathAlias)"
      case Query(queryName) =>
        if (member.required) s"Query(..., alias=\"$queryName\")"
        else s"Query(None, alias=\"$queryName\")"
      case Header(headerName) =>
        if (member.required) s"Header(..., alias=\"$headerName\")"
        else s"Header(None, alias=\"$headerName\")"
      case _: Payload =>
        if (member.required) "Body(...)"
        else "Body(None)"
    }

  /**
   * Every binding other than Payload is treated as a route parameter, which includes path labels,
   * query and header members.
   */
  private def isRouteParameter(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: Payload => false
      case _          => true
    }

  private def operationHasBody(operation: HttpOperation): Boolean =
    operation.bodyBinding != HttpOperationBodyBinding.None

  private def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
    operations.exists(operationHasBody)

  private def documentBodyInputShape(operation: HttpOperation) =
    operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document => Some(document.inputShape)
      case _                                           => None
    }

  private def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.bodyBinding match {
      case bodyMembers: HttpOperationBodyBinding.Members => bodyMembers.members
      case _                                             => Nil
    }

  /**
   * A document body counts as required when any input member is required.
   */
  private def documentBodyRequired(operation: HttpOperation): Boolean =
    operation.inputMembers.exists(_.required)

  /**
   * For member bodies, only structure-typed members yield model names, deduplicated. A document
   * body contributes its input shape's name.
   */
  private def operationBodyModelNames(operation: HttpOperation): List[String] =
    operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document =>
        List(document.inputShape.getName())
      case bodyMembers: HttpOperationBodyBinding.Members =>
        bodyMembers.members.filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName)).map(_.typeName).distinct
      case _ =>
        Nil
    }

  /**
   * Gathers the model names an operation's module must import. These are the body models, the
   * response variant types, and the types referenced by input and body members, plus the member
   * type itself when it is a structure. The result is distinct and sorted, so generated imports
   * keep a stable order.
   */
  private def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet

    // "__empty__" marks a response variant without a body
    val variantTypes = operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")

    // Input members and body members are scanned together, so a body member's nested model types
    // are imported as well.
    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
      val referenced = HttpModelTypeNames.referencedModelTypeNames(
        member.typeName,
        structureNames,
        unionNames,
        enumNames
      )
      val direct = if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
      referenced ++ direct
    }

    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }

  private def bodyParameterBinding(required: Boolean): String =
    if (required) "Body(...)"
    else "Body(None)"

  /**
   * Each argument is passed as keyword `name=name` in snake_case, with route arguments first and
   * body arguments after. This is the same order `clientMethodParameters` uses for parameters.
   */
  private def operationCallArgumentList(operation: HttpOperation): List[String] = {
    val routeArgs = operation.inputMembers.filter(isRouteParameter).map { member =>
      s"${snakeCase(member.name)}=${snakeCase(member.name)}"
    }
    val bodyArgs = operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(document.inputShape.getName())
        List(s"$paramName=$paramName")
      case bodyMembers: HttpOperationBodyBinding.Members =>
        bodyMembers.members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ =>
        Nil
    }
    routeArgs ++ bodyArgs
  }

  private def operationCallArguments(operation: HttpOperation): String =
    operationCallArgumentList(operation).mkString(", ")

  /**
   * Two or fewer arguments stay on one line. With three or more, each argument goes on its own
   * line indented twelve spaces, ending with a trailing comma and a closing parenthesis indented
   * eight.
   */
  private def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
    if (args.length <= 2) s"await $target(${operationCallArguments(operation)})"
    else s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
  }

  /**
   * A missing success variant and the "__empty__" marker both give "None".
   */
  private def responseTypeName(operation: HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant) => variant.variantTypeName
    }

  /**
   * With variants Pet and NotFound, the result is "Pet | NotFound". If the success variant is
   * "__empty__", it is dropped from the list and "None" is appended, giving for example "NotFound
   * | None". With no variants at all, the result is "None".
   */
  private def operationProtocolReturnType(operation: HttpOperation): String = {
    val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
    val types = operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")
      .distinct
    val allTypes = if (hasEmptySuccess) types :+ "None" else types
    if (allTypes.isEmpty) "None"
    else allTypes.mkString(" | ")
  }

  /**
   * Wraps the media type in single quotes for Python, for example 'application/json'. An absent
   * media type becomes the bare None.
   */
  private def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")

  /**
   * Every pair is rendered as a tuple of two double-quoted strings. An empty list becomes "()".
   */
  private def pythonTupleOfPairs(pairs: List[(String, String)]): String =
    pairs match {
      case Nil => "()"
      // a one-element Python tuple needs a trailing comma
      case single :: Nil =>
        val (first, second) = single
        s"((\"$first\", \"$second\"),)"
      case _ =>
        pairs.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
    }

  private def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
    pythonTupleOfPairs(headerBindings)

  private def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
    pythonTupleOfPairs(staticHeaders)

  private def structureMemberPythonType(member: HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  /**
   * `capitalize` uppercases only the first character, so union "Shape" with member "circle" yields
   * "ShapeCircle".
   */
  private def unionVariantTypeName(unionName: String, memberName: String): String =
    s"$unionName${memberName.capitalize}"

  private def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
    memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")

  private def unionMemberPythonType(member: HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  /**
   * A collision means the member's declared type already carries the generated variant name, for
   * example union "Pet" with member "dog" of type "PetDog".
   */
  private def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName

  private def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
    // If any one member collides, the imported type gets the "Shape" suffix, so the alias applies
    // to all uses of that type, not just the colliding member.
    if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape" else typeName

  /**
   * A colliding member is annotated with the suffixed import name so it matches the alias from
   * `unionImportedTypeAlias`. Other members get their mapped Python type.
   */
  private def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
    if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
    else unionMemberPythonType(member)

  private def clientClassName(tag: String): String = {
    val parts = tag
      .split("[_\\-]+")
      .filter(_.nonEmpty)
      .map(part => part.head.toUpper + part.tail)
      .mkString
    s"${parts}ApiClient"
  }

  private def clientModuleName(tag: String): String = s"${tag}_client"

  private def isPathLabelMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: PathLabel => true
      case _ => false
    }

  private def isHeaderMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case Header(_) => true
      case _ => false
    }

  /**
   * Rewrites each path placeholder to the snake_case parameter name so the f-string resolves it.
   * "/pets/{petId}" becomes `f"{self._base_url}/pets/{pet_id}"`.
   */
  private def clientRequestUrlExpression(operation: HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
      uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
    }
    s"""f"{self._base_url}$interpolatedUri""""
  }

  private def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.inputMembers.filter(isHeaderMember)

  private def clientHeaderBindingName(member: HttpOperationInputMember): String =
    member.binding match {
      case Header(name) => name
      case _ => member.name
    }

  /**
   * With no header members, it emits a plain `headers` variable set to None. Otherwise it builds a
   * dict, always assigns required headers, and guards optional ones with a None check. The lines
   * are indented eight spaces, or twelve inside the guard.
   */
  private def clientRequestHeadersBlock(operation: HttpOperation): String = {
    val headerMembers = clientHeaderMembers(operation)
    if (headerMembers.isEmpty)
      "        headers: dict[str, str] | None = None"
    else {
      val assignmentLines = headerMembers.map { member =>
        val headerName = clientHeaderBindingName(member)
        val paramName = snakeCase(member.name)
        if (member.required)
          s"        headers[\"$headerName\"] = str($paramName)"
        else
          // `stripMargin` removes the leading spaces up to the pipe, so the second line starts at
          // exactly twelve spaces.
          s"""        if $paramName is not None:
            |            headers["$headerName"] = str($paramName)""".stripMargin
      }
      (("        headers: dict[str, str] = {}") +: assignmentLines).mkString("\n")
    }
  }

  /**
   * Each non-empty result begins with ", " so it can be appended after the preceding call
   * arguments. A single structure member or a document body is serialized with `model_dump`, and a
   * single scalar member is passed as is. Several members are gathered into a dict keyed by their
   * wire names.
   */
  private def clientRequestJsonArgument(operation: HttpOperation): String =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.None =>
        ""
      case document: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(document.inputShape.getName())
        s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
      case bodyMembers: HttpOperationBodyBinding.Members if bodyMembers.members.size == 1 =>
        val member = bodyMembers.members.head
        if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
        else
          s", json=${snakeCase(member.name)}"
      case bodyMembers: HttpOperationBodyBinding.Members =>
        val entries = bodyMembers.members.map { member =>
          s""""${member.name}": ${snakeCase(member.name)}"""
        }.mkString(", ")
        s", json={$entries}"
    }

  /**
   * Parameter names and order match `operationCallArgumentList`, so generated calls line up with
   * these signatures. A document body is typed by its input shape's name.
   */
  private def clientMethodParameters(operation: HttpOperation): List[String] = {
    val routeParams = operation.inputMembers.filter(isRouteParameter).map { member =>
      s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
    }
    val bodyParams = operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document =>
        List(s"${snakeCase(document.inputShape.getName())}: ${document.inputShape.getName()}")
      case bodyMembers: HttpOperationBodyBinding.Members =>
        bodyMembers.members.map { member =>
          s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
        }
      case _ =>
        Nil
    }
    routeParams ++ bodyParams
  }

  private def clientMethodReturnType(operation: HttpOperation): String =
    operationProtocolReturnType(operation)

}
