/*
 * Renders the Python source of a typing Protocol for one route group, which declares one async
 * method per operation. The render body reads the template view from the "ctx" attribute and
 * defines local helpers that turn Smithy-style type names, input bindings and response variants
 * into Python text. It then writes the imports. The datetime and Decimal imports are added only
 * when some operation's input members need them, and each distinct model type gets one import.
 * Last comes the class, with one stub per operation in the group's order. Each stub lists route
 * parameters, then a document body or member body parameters, then a return type built from all
 * response variants.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server.fastapi

import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.{HttpInputMemberBinding, HttpOperation, HttpOperationBodyBinding, HttpOperationInputMember, HttpProblemBinding, HttpService, HttpServiceError, HttpStructureMember, HttpTimestampFormat, HttpUnionMember}
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import org.fusesource.scalate.RenderContext
import org.fusesource.scalate.Template
import software.amazon.smithy.model.shapes.ShapeId
object RouteGroupProtocolSsp {
def render(out:RenderContext):Unit = {
val context = out.attribute[RenderContext]("context")
val ctx = out.attribute[HttpCodegenTemplateView]("ctx")
/**
 * ctx.routeGroup is an Option, and .get throws when the view carries no route group, so this
 * template can only render for a view with one set.
 */
val routeGroup = ctx.routeGroup.get
val operations = routeGroup.operations
/**
 * The first pass splits a lower-case letter or digit from the capital after it. The second splits
 * an acronym from the capitalised word after it. For example, "GetHTTPResponse" becomes
 * "Get_HTTPResponse", then "Get_HTTP_Response", then "get_http_response".
 */
def snakeCase(name: String): String =
  name
    .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
    .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
    .toLowerCase
/**
 * Recurses through List[...] and Map[String, ...] by dropping the prefix and the final character,
 * assuming that character is the closing bracket. For example, "List[Map[String, Timestamp]]"
 * gives "list[dict[str, datetime]]". Names not in the table, such as model names, pass through
 * unchanged.
 */
def pythonTypeName(typeName: String): String =
  if (typeName.startsWith("List[")) {
    val innerType = typeName.substring("List[".length, typeName.length - 1)
    s"list[${pythonTypeName(innerType)}]"
  } else if (typeName.startsWith("Map[String, ")) {
    val valueType = typeName.substring("Map[String, ".length, typeName.length - 1)
    s"dict[str, ${pythonTypeName(valueType)}]"
  } else {
    typeName match {
      case "BigDecimal" => "Decimal"
      case "BigInteger" => "int"
      case "Blob" => "bytes"
      case "Boolean" => "bool"
      case "Document" => "object"
      case "Double" => "float"
      case "Float" => "float"
      case "Integer" => "int"
      case "Long" => "int"
      case "String" => "str"
      case "Timestamp" => "datetime"
      case "Unit" => "None"
      case other => other
    }
  }
/**
 * Backslashes are doubled first so the backslashes added for quotes are not doubled again. CRLF is
 * replaced before a lone LF or CR, so a Windows line break becomes one \n escape rather than two.
 */
def pythonStringLiteral(value: String): String =
  "\"" +
    value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r\n", "\\n")
      .replace("\n", "\\n")
      .replace("\r", "\\n") +
    "\""
/**
 * Line breaks stay literal inside the triple quotes. Every double quote is escaped, so text
 * containing three quotes cannot close the literal early.
 */
def pythonMultilineStringLiteral(value: String): String =
  "\"\"\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\"\""
def pythonOptionalStringLiteral(value: Option[String]): String =
  value match {
    case None => "None"
    // Text with a newline or over 100 characters goes into a triple-quoted literal with
    // only backslashes and quotes escaped. Shorter single-line text uses the escaped form.
    case Some(value) if value.contains('\n') || value.length > 100 => pythonMultilineStringLiteral(value)
    case Some(value) => pythonStringLiteral(value)
  }
def operationMethodName(operationName: String): String =
  snakeCase(operationName)
def apiModuleName(tag: String): String =
  s"${tag}_api"
/**
 * Splits the tag on runs of underscores and hyphens and capitalises each piece; for example,
 * "user-profile_v2" gives "UserProfileV2ApiServiceProtocol". Empty pieces from leading or doubled
 * separators are dropped because segment.head would throw on them.
 */
def protocolClassName(tag: String): String =
  s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}ApiServiceProtocol"
/**
 * For example, "users_api" gives "UsersApiRouter". Unlike protocolClassName, only underscores
 * split the name.
 */
def routerImportAlias(moduleName: String): String =
  s"${moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}Router"
def modelsPackageName(packageName: String): String =
  s"$packageName.models"
/**
 * A type listed in typePackageNames is imported from its own package. Any other type falls back to
 * the view's models package.
 */
def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
  ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
/**
 * For example, "UserProfile" with no package override gives "<models package>.user_profile", so
 * each model is expected in a module named after its snake-case type.
 */
def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
  s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
/**
 * For example, error "NotFound" gives the exception "NotFoundApiError", and the next two helpers
 * give "handle_not_found_api_error" and "on_not_found_api_error".
 */
def serviceErrorExceptionName(errorName: String): String =
  s"${errorName}ApiError"
def serviceErrorHandlerName(errorName: String): String =
  s"handle_${snakeCase(errorName)}_api_error"
def serviceErrorRegistrationName(errorName: String): String =
  s"on_${snakeCase(errorName)}_api_error"
def serviceErrorUsesProblem(error: HttpServiceError): Boolean =
  error.problemBinding.isDefined
def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
  service.serviceErrors.exists(_.problemBinding.isDefined)
def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
  binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
/**
 * Only a bare "Timestamp" consults the format: epoch seconds map to float, HTTP-date to str, and
 * anything else, including no format, to datetime. A nested "List[Timestamp]" goes through
 * pythonTypeName and always yields list[datetime].
 */
def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
  if (typeName == "Timestamp") {
    timestampFormat match {
      case Some(HttpTimestampFormat.EpochSeconds) => "float"
      case Some(HttpTimestampFormat.HttpDate) => "str"
      case _ => "datetime"
    }
  } else {
    pythonTypeName(typeName)
  }
/**
 * For example, an optional "Integer" member is annotated "int | None", and a required one "int".
 */
def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String =
  if (required) httpMemberPythonType(typeName, timestampFormat)
  else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
/**
 * A path label gets an alias only when snake-casing changes the member name. For example, "userId"
 * gives Path(..., alias="userId") and "id" gives Path(...). Query and header parameters always
 * alias to the wire name from the binding. Ellipsis marks a required parameter, and None is the
 * default for optional ones.
 */
def fastapiParameterBinding(member: HttpOperationInputMember): String =
  member.binding match {
    case HttpInputMemberBinding.PathLabel(_) =>
      val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
      if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
    case HttpInputMemberBinding.Query(queryName) =>
      if (member.required) s"Query(..., alias=\"$queryName\")" else s"Query(None, alias=\"$queryName\")"
    case HttpInputMemberBinding.Header(headerName) =>
      if (member.required) s"Header(..., alias=\"$headerName\")" else s"Header(None, alias=\"$headerName\")"
    case _: HttpInputMemberBinding.Payload =>
      if (member.required) "Body(...)" else "Body(None)"
  }
/**
 * Every binding except Payload becomes a route parameter; payload members are carried by the body
 * binding instead.
 */
def isRouteParameter(member: HttpOperationInputMember): Boolean =
  member.binding match {
    case _: HttpInputMemberBinding.Payload => false
    case _ => true
  }
def operationHasBody(operation: HttpOperation): Boolean =
  operation.bodyBinding != HttpOperationBodyBinding.None
def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
  operations.exists(operationHasBody)
def documentBodyInputShape(operation: HttpOperation): Option[ShapeId] =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
    case _ => None
  }
def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Members(members) => members
    case _ => Nil
  }
/**
 * Any required input member counts here, route members included.
 */
def documentBodyRequired(operation: HttpOperation): Boolean =
  operation.inputMembers.exists(_.required)
/**
 * A document body contributes its input shape's name, and a member body contributes each
 * structure-typed member's type, once each.
 */
def operationBodyModelNames(operation: HttpOperation): List[String] =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Document(inputShape) =>
      List(inputShape.getName)
    case HttpOperationBodyBinding.Members(members) =>
      members
        .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
        .map(_.typeName)
        .distinct
    case _ => Nil
  }
/**
 * Gathers the body models, every response variant type and every model name that the input and
 * body member types refer to. The result has no duplicates and is sorted, so the import block
 * comes out in a stable order.
 */
def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
  val structureNames = service.structures.map(_.name).toSet
  val unionNames = service.unions.map(_.name).toSet
  val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
  // "__empty__" names a variant with no body type, so it has nothing to import.
  val variantTypes =
    operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")
  val inputMemberModelTypes =
    (operation.inputMembers ++ bodyBindingMembers(operation))
      .flatMap { member =>
        // A structure-typed member is added by name as well as through the names found inside its
        // type string.
        HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames) ++
          (if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
      }
  (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
}
def bodyParameterBinding(required: Boolean): String =
  if (required) "Body(...)" else "Body(None)"
/**
 * Arguments are passed by keyword with the same snake-case names the stubs declare. Route members
 * come first, then the document body parameter or the body members.
 */
def operationCallArgumentList(operation: HttpOperation): List[String] = {
  val routeArgs =
    operation.inputMembers
      .filter(isRouteParameter)
      .map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
  val bodyArgs =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        List(s"$paramName=$paramName")
      case HttpOperationBodyBinding.Members(members) =>
        members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ => Nil
    }
  routeArgs ++ bodyArgs
}
def operationCallArguments(operation: HttpOperation): String =
  operationCallArgumentList(operation).mkString(", ")
/**
 * Two or fewer arguments fit on one line. For example, with three arguments a, b and c, each goes
 * on its own line, indented twelve spaces with a trailing comma, and the closing parenthesis is
 * indented eight.
 */
def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
  val args = operationCallArgumentList(operation)
  val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
  if (args.length <= 2) {
    s"await $target(${operationCallArguments(operation)})"
  } else {
    s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
  }
}
/**
 * Looks only at the success variant. A missing variant or an "__empty__" one yields "None".
 */
def responseTypeName(operation: HttpOperation): String =
  operation.responseBinding.successVariant match {
    case None => "None"
    case Some(success) if success.variantTypeName == "__empty__" => "None"
    case Some(success) => success.variantTypeName
  }
/**
 * For example, an "__empty__" success plus a "NotFoundError" variant gives "NotFoundError | None".
 * If there are no variants at all, the result is "None".
 */
def operationProtocolReturnType(operation: HttpOperation): String = {
  val hasEmptySuccess =
    operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
  val types =
    operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")
      .distinct
  val allTypes = if (hasEmptySuccess) types :+ "None" else types
  if (allTypes.isEmpty) "None"
  else allTypes.mkString(" | ")
}
/**
 * For example, Some("application/json") gives the quoted Python string 'application/json'.
 */
def responseVariantMediaType(mediaType: Option[String]): String =
  mediaType.map(value => s"'$value'").getOrElse("None")
/**
 * A single pair needs the trailing comma, or Python would read the outer parentheses as grouping
 * rather than a one-element tuple.
 */
def pythonTupleOfPairs(pairs: List[(String, String)]): String =
  pairs match {
    case Nil => "()"
    case single :: Nil =>
      val (left, right) = single
      s"((\"$left\", \"$right\"),)"
    case many =>
      s"(${many.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString(", ")})"
  }
def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
  pythonTupleOfPairs(headerBindings)
def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
  pythonTupleOfPairs(staticHeaders)
def structureMemberPythonType(member: HttpStructureMember): String =
  httpMemberPythonType(member.typeName, member.timestampFormat)
/**
 * For example, union "Shape" with member "circle" gives the variant class "ShapeCircle".
 */
def unionVariantTypeName(unionName: String, memberName: String): String =
  s"$unionName${memberName.capitalize}"
def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
  memberNames
    .map(memberName => unionVariantTypeName(unionName, memberName))
    .mkString(" | ")
def unionMemberPythonType(member: HttpUnionMember): String =
  httpMemberPythonType(member.typeName, member.timestampFormat)
/**
 * A collision means a member's own type already has the variant's generated name. The two helpers
 * below then refer to that type with a "Shape" suffix.
 */
def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
  unionVariantTypeName(unionName, member.name) == member.typeName
def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String = {
  val hasCollision = members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))
  if (hasCollision) s"${typeName}Shape" else typeName
}
def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
  if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
  else unionMemberPythonType(member)
def clientClassName(tag: String): String =
  s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}ApiClient"
def clientModuleName(tag: String): String =
  s"${tag}_client"
def isPathLabelMember(member: HttpOperationInputMember): Boolean =
  member.binding match {
    case HttpInputMemberBinding.PathLabel(_) => true
    case _ => false
  }
def isHeaderMember(member: HttpOperationInputMember): Boolean =
  member.binding match {
    case HttpInputMemberBinding.Header(_) => true
    case _ => false
  }
/**
 * For example, "/users/{userId}" becomes f"{self._base_url}/users/{user_id}", so the placeholders
 * name the client's snake-case parameters.
 */
def clientRequestUrlExpression(operation: HttpOperation): String = {
  val pathMembers = operation.inputMembers.filter(isPathLabelMember)
  val interpolatedUri =
    pathMembers.foldLeft(operation.uri) { case (uri, member) =>
      uri.replace("{" + member.name + "}", "{" + snakeCase(member.name) + "}")
    }
  s"f\"{self._base_url}$interpolatedUri\""
}
def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
  operation.inputMembers.filter(isHeaderMember)
def clientHeaderBindingName(member: HttpOperationInputMember): String =
  member.binding match {
    case HttpInputMemberBinding.Header(headerName) => headerName
    case _ => member.name
  }
/**
 * With no header members, the block is a single None-valued declaration. Otherwise it builds a
 * dict, and each optional header is set only when its argument is not None.
 */
def clientRequestHeadersBlock(operation: HttpOperation): String = {
  val headerMembers = clientHeaderMembers(operation)
  if (headerMembers.isEmpty) {
    "        headers: dict[str, str] | None = None"
  } else {
    s"        headers: dict[str, str] = {}\n" + headerMembers.map { member =>
      val headerName = clientHeaderBindingName(member)
      val paramName = snakeCase(member.name)
      if (member.required) {
        s"        headers[\"$headerName\"] = str($paramName)"
      } else {
        s"""        if $paramName is not None:
            |            headers["$headerName"] = str($paramName)""".stripMargin
      }
    }.mkString("\n")
  }
}
/**
 * The result starts with a comma so it can follow the URL argument directly, and it is empty when
 * there is no body. Structure values are dumped to JSON-mode dicts. Several members are sent as a
 * dict keyed by their original names.
 */
def clientRequestJsonArgument(operation: HttpOperation): String =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Document(inputShape) =>
      s", json=${snakeCase(inputShape.getName)}.model_dump(mode=\"json\", exclude_none=True)"
    case HttpOperationBodyBinding.Members(members) =>
      if (members.size == 1) {
        val member = members.head
        if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
        else
          s", json=${snakeCase(member.name)}"
      } else {
        val entries = members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")
        s", json={$entries}"
      }
    case HttpOperationBodyBinding.None => ""
  }
def clientMethodParameters(operation: HttpOperation): List[String] = {
  val routeParams =
    operation.inputMembers
      .filter(isRouteParameter)
      .map(member =>
        s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
      )
  val bodyParams =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
      case HttpOperationBodyBinding.Members(members) =>
        members.map(member =>
          s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
        )
      case _ => Nil
    }
  routeParams ++ bodyParams
}
def clientMethodReturnType(operation: HttpOperation): String =
  operationProtocolReturnType(operation)
def typingSymbols = List[String]("Annotated")
out << "from typing import "
out <<< typingSymbols.mkString(", ")
// The text written here completes the import line as "from typing import Annotated, Protocol". The
// noqa markers keep flake8 from flagging imports the generated module may not use.
out << ", Protocol  # noqa: F401\n\nfrom pydantic import Field  # noqa: F401\n"
// Splits each mapped input type on brackets, commas and spaces, so a datetime nested as in
// "dict[str, datetime]" is still found. Only each operation's inputMembers are scanned.
if (operations.flatMap(_.inputMembers).exists(m => httpMemberPythonType(m.typeName, m.timestampFormat).split("[\\[\\], ]+").contains("datetime"))) {
out << "from datetime import datetime  # noqa: F401\n"
}
// Checked against the raw Smithy type names, since BigDecimal is the name that pythonTypeName maps
// to Decimal.
if (operations.flatMap(_.inputMembers).exists(m => m.typeName.split("[\\[\\], ]+").contains("BigDecimal"))) {
out << "from decimal import Decimal  # noqa: F401\n"
}
/**
 * A type used by several operations is imported once.
 */
val imports = operations.flatMap(operation => operationImportedModelNames(operation, ctx.service)).distinct.sorted
for (typeName <- imports) {
out << "from "
out <<< modelTypeImportModule(ctx, typeName)
out << " import "
out <<< typeName
out << "\n"
}
out << "\nclass "
out <<< protocolClassName(routeGroup.tag)
out << "(Protocol):\n"
for (operation <- operations) {
out << "    async def "
out <<< operationMethodName(operation.name)
out << "(\n        self,\n"
// Route members are declared first without FastAPI defaults, and each stub keeps the parameter
// order that the route handlers pass by keyword.
for (member <- operation.inputMembers.filter(isRouteParameter)) {
out << "        "
out <<< snakeCase(member.name)
out << ": "
out <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
out << ",\n"
}
for (inputShape <- documentBodyInputShape(operation)) {
out << "        "
out <<< snakeCase(inputShape.getName)
out << ": "
out <<< inputShape.getName
out << ",\n"
}
for (member <- bodyBindingMembers(operation)) {
out << "        "
out <<< snakeCase(member.name)
out << ": "
out <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
out << ",\n"
}
out << "    ) -> "
out <<< operationProtocolReturnType(operation)
out << ":\n        "
// The operation documentation becomes the stub's docstring body. An operation without
// documentation gets "..." as its body instead.
out <<< operation.documentation.map(pythonMultilineStringLiteral).getOrElse("...")
out << "\n"
}
}
}
/**
 * Scalate entry point that hands the render context to the object's render.
 */
class RouteGroupProtocolSsp extends Template {
def render(context: _root_.org.fusesource.scalate.RenderContext): Unit = {
_root_.scalate.precompiled.python.src.http.server.python.src.http.server.fastapi.RouteGroupProtocolSsp.render(context)
}
}
