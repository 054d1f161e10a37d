/*
 * Renders one structure member as a field line of a Python class body: the indented member name, a
 * Python type annotation built from the member's type name and timestamp format, an optional `|
 * None` suffix and a `Field(...)` default that marks it required or optional. The companion class
 * routes Scalate's `Template.render` to the object's `render`. The other private helpers map type
 * names, tags, operation bindings and response variants to Python identifiers, string literals,
 * FastAPI parameter bindings and HTTP client code snippets. They keep no state and only call one
 * another, so they can be used in any order.
 */
package scalate.precompiled.python.src.http.models.fragments.models

import org.fusesource.scalate.{RenderContext, Template}
import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.{Header, Payload, PathLabel, Query}
import com.jacoby6000.smithplates.http.model.HttpOperation
import com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding
import com.jacoby6000.smithplates.http.model.HttpOperationInputMember
import com.jacoby6000.smithplates.http.model.HttpProblemBinding
import com.jacoby6000.smithplates.http.model.HttpService
import com.jacoby6000.smithplates.http.model.HttpServiceError
import com.jacoby6000.smithplates.http.model.HttpStructureMember
import com.jacoby6000.smithplates.http.model.HttpTimestampFormat
import com.jacoby6000.smithplates.http.model.HttpUnionMember

object MemberFieldSsp {
  def render(scalateContext: RenderContext): Unit = {
    // Declared template attributes; a missing one fails the render.
    val context = scalateContext.attribute[RenderContext]("context")
    val member = scalateContext.attribute[HttpStructureMember]("member")
    // Four spaces indent the field one level, inside the class body that contains this fragment.
    scalateContext << "    "
    scalateContext <<< (member.name)
    scalateContext << ": "
    // Goes through `httpMemberPythonType`, so a `Timestamp` member with `EpochSeconds` format is
    // annotated `float`, not `datetime`.
    scalateContext <<< (structureMemberPythonType(member))
    // An optional `Integer` member `count` comes out as `    count: int | None =
    // Field(default=None)`, while a required one gives `    count: int = Field(...)`.
    if (!member.required) {
    scalateContext << " | None"
    }
    scalateContext << " = Field("
    if (member.required) {
    // In pydantic the Ellipsis passed to `Field` marks the field as required with no default.
    scalateContext << "..."
    } else {
    scalateContext << "default=None"
    }

    scalateContext << ")\n"
  }
  /**
   * The first pass splits lower-or-digit/upper boundaries and the second splits an acronym from
   * the next word: "HTTPServerError" becomes "HTTPServer_Error", then "HTTP_Server_Error", then
   * "http_server_error".
   */
  private def snakeCase(name: String): String = {
    name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase
  }

  /**
   * Recurses through `List[...]` and `Map[String, ...]` wrappers: "List[Map[String, Long]]"
   * becomes "list[dict[str, int]]". Any name not matched, such as a structure name, passes through
   * unchanged.
   */
  private def pythonTypeName(typeName: String): String = {
    if (typeName.startsWith("List[")) {
      // Offset 5 skips "List[" and the end index drops the closing bracket. The input is assumed
      // to be well formed.
      val inner = typeName.substring(5, typeName.length - 1)
      s"list[${pythonTypeName(inner)}]"
    } else if (typeName.startsWith("Map[String, ")) {
      // Offset 12 is the length of "Map[String, ", including the space after the comma.
      val inner = typeName.substring(12, typeName.length - 1)
      s"dict[str, ${pythonTypeName(inner)}]"
    } else {
      typeName match {
        case "String"     => "str"
        case "Integer"    => "int"
        case "Long"       => "int"
        case "Float"      => "float"
        case "Double"     => "float"
        case "BigInteger" => "int"
        case "BigDecimal" => "Decimal"
        case "Boolean"    => "bool"
        case "Blob"       => "bytes"
        case "Timestamp"  => "datetime"
        case "Document"   => "object"
        case "Unit"       => "None"
        case other        => other
      }
    }
  }

  /**
   * Backslashes are doubled first, so the backslashes added later for quotes are not doubled
   * again. "\r\n" is replaced before "\n" and "\r" so that it becomes a single `\n` escape, not
   * two.
   */
  private def pythonStringLiteral(value: String): String = {
    "\"" + value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r\n", "\\n")
      .replace("\n", "\\n")
      .replace("\r", "\\n") + "\""
  }

  /**
   * Newlines are kept literally inside the triple quotes. Only backslashes and double quotes are
   * escaped.
   */
  private def pythonMultilineStringLiteral(value: String): String = {
    "\"\"\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\"\""
  }

  private def pythonOptionalStringLiteral(value: Option[String]): String = {
    value match {
      case None =>
        "None"
      // Text with a newline or longer than 100 characters is wrapped in triple quotes,
      // with only backslashes and quotes escaped, instead of the one-line escaped form.
      case Some(text) if text.contains('\n') || text.length > 100 =>
        pythonMultilineStringLiteral(text)
      case Some(text) =>
        pythonStringLiteral(text)
    }
  }

  private def operationMethodName(operationName: String): String = snakeCase(operationName)
  private def apiModuleName(tag: String): String = s"${tag}_api"
  /**
   * The tag is split on runs of `_` or `-`, and only the first letter of each segment is
   * uppercased: "pet-store_admin" becomes "PetStoreAdminApiServiceProtocol".
   */
  private def protocolClassName(tag: String): String = {
    val segments = tag.split("[_\\-]+").iterator.filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").toSeq
    s"${segments.mkString}ApiServiceProtocol"
  }

  /**
   * Splits on underscores only, so "pet_api" gives "PetApiRouter", while a hyphen stays inside its
   * segment.
   */
  private def routerImportAlias(moduleName: String): String = {
    val segments = moduleName
      .split("_")
      .iterator
      .filter(_.nonEmpty)
      .map(segment => s"${segment.head.toUpper}${segment.tail}")
      .toSeq
    s"${segments.mkString}Router"
  }

  private def modelsPackageName(packageName: String): String = s"$packageName.models"

  /**
   * Falls back to the view's models package when the type has no explicit package entry.
   */
  private def modelTypePackageName(ctx: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String =
    ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

  private def modelTypeImportModule(
    ctx: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView,
    typeName: String
  ): String = {
    // For "PetInfo" with no package entry this yields the models package followed by ".pet_info".
    s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
  }

  /**
   * For "NotFound" these three give "NotFoundApiError", "handle_not_found_api_error" and
   * "on_not_found_api_error".
   */
  private def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"
  private def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"
  private def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"
  private def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined
  private def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
    service.serviceErrors.exists(_.problemBinding.isDefined)

  /**
   * A default detail becomes a one-line escaped Python string. A missing one becomes Python
   * `None`.
   */
  private def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
    binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

  /**
   * The timestamp format is applied only when the whole type name is "Timestamp". A timestamp
   * nested inside a List or Map still maps to `datetime` through `pythonTypeName`.
   */
  private def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String = {
    if (typeName == "Timestamp") {
      timestampFormat match {
        case Some(HttpTimestampFormat.EpochSeconds) => "float"
        case Some(HttpTimestampFormat.HttpDate)     => "str"
        case _                                      => "datetime"
      }
    } else {
      pythonTypeName(typeName)
    }
  }
  private def httpMemberTypeAnnotation(
    typeName: String,
    timestampFormat: Option[HttpTimestampFormat],
    required: Boolean
  ): String = {
    if (required) {
      httpMemberPythonType(typeName, timestampFormat)
    } else {
      s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    }
  }

  /**
   * Query and header bindings always alias to their wire name. A path label gets an alias only
   * when snake-casing changes the name: "petId" gives `Path(..., alias="petId")`, while "id" gives
   * `Path(...)`.
   */
  private def fastapiParameterBinding(member: HttpOperationInputMember): String = {
    member.binding match {
      case _: PathLabel =>
        val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
        if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
      case Query(name) =>
        if (member.required) s"Query(..., alias=\"$name\")" else s"Query(None, alias=\"$name\")"
      case Header(name) =>
        if (member.required) s"Header(..., alias=\"$name\")" else s"Header(None, alias=\"$name\")"
      case _: Payload =>
        if (member.required) "Body(...)" else "Body(None)"
    }
  }

  /**
   * Path, query and header members count as route parameters. Payload members do not.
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

  private def bodyBindingMembers(operation: HttpOperation) =
    operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Members => binding.members
      case _                                         => Nil
    }

  /**
   * True when any input member is required, whatever its binding; the body shape itself is not
   * checked.
   */
  private def documentBodyRequired(operation: HttpOperation): Boolean =
    operation.inputMembers.exists(_.required)

  /**
   * A document body contributes its input shape name. A member body contributes only the distinct
   * member types that name structures.
   */
  private def operationBodyModelNames(operation: HttpOperation): List[String] =
    operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document =>
        List(document.inputShape.getName)
      case binding: HttpOperationBodyBinding.Members =>
        binding.members
          .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          .map(_.typeName)
          .distinct
      case _ =>
        Nil
    }

  /**
   * The result has no duplicates and is sorted, so imports come out in a stable order. The
   * "__empty__" marker for an empty response is left out because it names no model.
   */
  private def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
    val variantTypes =
      operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
      HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames) ++
        (if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
    }

    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }

  private def bodyParameterBinding(required: Boolean): String =
    if (required) "Body(...)" else "Body(None)"

  /**
   * Arguments are keyword style, `name=name` in snake case, with route members first and body
   * members after. The order matches `clientMethodParameters`.
   */
  private def operationCallArgumentList(operation: HttpOperation): List[String] = {
    val routeArgs =
      operation.inputMembers.filter(isRouteParameter).map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")

    val bodyArgs = operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(document.inputShape.getName)
        List(s"$paramName=$paramName")
      case binding: HttpOperationBodyBinding.Members =>
        binding.members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ =>
        Nil
    }

    routeArgs ++ bodyArgs
  }

  private def operationCallArguments(operation: HttpOperation): String =
    operationCallArgumentList(operation).mkString(", ")

  private def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"

    // With up to two arguments the call fits on one line, for example `await
    // services.pets_api.get_pet(pet_id=pet_id)`. Longer calls put one argument per line at 12
    // spaces, add a trailing comma and close at 8 spaces.
    if (args.length <= 2) {
      s"await $target(${operationCallArguments(operation)})"
    } else {
      s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
    }
  }

  /**
   * "__empty__" marks a success response with no body, and it maps to Python `None` as it does
   * when there is no success variant.
   */
  private def responseTypeName(operation: HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None =>
        "None"
      case Some(variant) if variant.variantTypeName == "__empty__" =>
        "None"
      case Some(variant) =>
        variant.variantTypeName
    }

  /**
   * Variants Pet and NotFound plus an empty success give "Pet | NotFound | None". `None` always
   * comes last, after the distinct named types in variant order.
   */
  private def operationProtocolReturnType(operation: HttpOperation): String = {
    val hasEmptySuccess =
      operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")

    val types = operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")
      .distinct

    val allTypes = if (hasEmptySuccess) types :+ "None" else types
    if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
  }

  /**
   * The media type is emitted as a single-quoted Python string, or as `None` when absent.
   */
  private def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")

  /**
   * A single pair needs the trailing comma, or Python would read the outer parentheses as grouping
   * rather than as a tuple.
   */
  private def pythonTupleOfPairs(pairs: List[(String, String)]): String =
    pairs match {
      case Nil => "()"
      case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
      case _ => pairs.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
    }

  private def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
    pythonTupleOfPairs(headerBindings)

  private def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
    pythonTupleOfPairs(staticHeaders)

  private def structureMemberPythonType(member: HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  /**
   * Only the first letter of the member name is uppercased: union "Shape" with member "circle"
   * gives "ShapeCircle".
   */
  private def unionVariantTypeName(unionName: String, memberName: String): String = {
    s"${unionName}${memberName.capitalize}"
  }

  private def unionTypeAlias(unionName: String, memberNames: Seq[String]): String = {
    memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")
  }

  private def unionMemberPythonType(member: HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  /**
   * True when a member's declared type already has the generated variant name, for example union
   * Shape, member circle, type ShapeCircle. In that case the type is imported as
   * "ShapeCircleShape".
   */
  private def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName

  private def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
    // Only the type of a colliding member gets the suffixed import alias, matching
    // `unionMemberAnnotatedTypeName`.
    if (members.exists(member => member.typeName == typeName && unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape"
    else typeName

  /**
   * A colliding member is annotated with the aliased import name. Others get the ordinary Python
   * type.
   */
  private def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
    if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
    else unionMemberPythonType(member)

  private def clientClassName(tag: String): String = {
    val segments = tag.split("[_\\-]+").iterator.filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").toSeq
    s"${segments.mkString}ApiClient"
  }

  private def clientModuleName(tag: String): String = s"${tag}_client"

  private def isPathLabelMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: PathLabel => true
      case _            => false
    }

  private def isHeaderMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: Header => true
      case _         => false
    }

  /**
   * Placeholders of path members are renamed to the snake-case parameter names used inside the
   * f-string: "/pets/{petId}" becomes `f"{self._base_url}/pets/{pet_id}"`. Placeholders that match
   * no path member are left as they are.
   */
  private def clientRequestUrlExpression(operation: HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
      uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
    }
    s"f\"{self._base_url}$interpolatedUri\""
  }

  private def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.inputMembers.filter(isHeaderMember)

  /**
   * Header members always carry a `Header` binding. The member name is only a fallback for any
   * other binding.
   */
  private def clientHeaderBindingName(member: HttpOperationInputMember): String =
    member.binding match {
      case Header(name) => name
      case _            => member.name
    }

  /**
   * A required header is always set. An optional header is set only when not `None`; stripMargin
   * turns the guard into an 8-space `if` line followed by a 12-space assignment.
   */
  private def clientHeaderAssignment(member: HttpOperationInputMember): String = {
    val headerName = clientHeaderBindingName(member)
    val paramName = snakeCase(member.name)
    if (member.required) {
      s"        headers[\"$headerName\"] = str($paramName)"
    } else {
      s"        if $paramName is not None:\n            |            headers[\"$headerName\"] = str($paramName)".stripMargin
    }
  }

  /**
   * With no header members, `headers` is still declared, as `None`, so the generated request call
   * can pass it unconditionally.
   */
  private def clientRequestHeadersBlock(operation: HttpOperation): String = {
    val headerMembers = clientHeaderMembers(operation)
    if (headerMembers.isEmpty) {
      "        headers: dict[str, str] | None = None"
    } else {
      val assignmentLines = headerMembers.map(clientHeaderAssignment)
      ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
    }
  }

  /**
   * The returned text starts with ", " so it can be appended to an existing argument list, and it
   * is empty when there is no body. A single structure member is serialized with `model_dump`,
   * leaving out None fields; several members become a dict keyed by their wire names.
   */
  private def clientRequestJsonArgument(operation: HttpOperation): String = {
    operation.bodyBinding match {
      case HttpOperationBodyBinding.None => ""
      case document: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(document.inputShape.getName)
        s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
      case binding: HttpOperationBodyBinding.Members =>
        if (binding.members.size == 1) {
          val member = binding.members.head
          if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
            s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
          } else {
            s", json=${snakeCase(member.name)}"
          }
        } else {
          val entries = binding.members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")
          s", json={$entries}"
        }
    }
  }

  /**
   * Each parameter is annotated with `httpMemberTypeAnnotation`, so optional ones get `| None`. A
   * document body parameter is typed by its input shape name.
   */
  private def clientMethodParameters(operation: HttpOperation): List[String] = {
    val routeParams = operation.inputMembers
      .filter(isRouteParameter)
      .map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")

    val bodyParams = operation.bodyBinding match {
      case document: HttpOperationBodyBinding.Document =>
        List(s"${snakeCase(document.inputShape.getName)}: ${document.inputShape.getName}")
      case binding: HttpOperationBodyBinding.Members =>
        binding.members.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      case _ =>
        Nil
    }

    routeParams ++ bodyParams
  }

  private def clientMethodReturnType(operation: HttpOperation): String =
    operationProtocolReturnType(operation)

}

/**
 * Scalate instantiates this class as the template, and its render forwards the context to the
 * object's render.
 */
class MemberFieldSsp extends Template {
  def render(context: RenderContext): Unit = {
    MemberFieldSsp.render(context)
  }
}
