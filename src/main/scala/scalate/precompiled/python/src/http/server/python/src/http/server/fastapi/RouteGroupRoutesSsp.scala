/*
 * Renders the FastAPI routes module for one route group: an APIRouter with one async handler per
 * operation. Each handler gets the services object through Depends and declares each input as a
 * Path, Query, Header or Body parameter. It awaits the matching service method and passes the
 * result, with that operation's entry in OPERATION_HTTP_BINDINGS, to dispatch_api_response. Body,
 * Header, Path and Query are imported from FastAPI only when some operation in the group uses that
 * kind of input. The keyword arguments in each service call use the same snake-case names as the
 * parameters the protocol stubs declare.
 */
package scalate.precompiled.python.src.http.server.python.src.http.server.fastapi

import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.{HttpInputMemberBinding, HttpOperation, HttpOperationBodyBinding, HttpOperationInputMember, HttpProblemBinding, HttpService, HttpServiceError, HttpStructureMember, HttpTimestampFormat, HttpUnionMember}
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import org.fusesource.scalate.RenderContext
import org.fusesource.scalate.Template
import software.amazon.smithy.model.shapes.ShapeId
object RouteGroupRoutesSsp {
def render(out:RenderContext):Unit = {
val context = out.attribute[RenderContext]("context")
val ctx = out.attribute[HttpCodegenTemplateView]("ctx")
/**
 * Throws if the view has no route group, because Option.get is called.
 */
val routeGroup = ctx.routeGroup.get
val operations = routeGroup.operations
/**
 * Holds the distinct input bindings across the group. The import block checks it to decide whether
 * Header, Path and Query are needed.
 */
val bindings = operations.flatMap(_.inputMembers.map(_.binding)).toSet
/**
 * Evaluated once, on first use when the import block decides whether Body is needed.
 */
lazy val hasBodyBinding = routeGroupHasBody(operations)
/**
 * For example, "listItemsV2" becomes "list_Items_V2" after the first pass and "list_items_v2"
 * after lower-casing. The second pass only changes runs of capitals followed by a capitalised
 * word.
 */
def snakeCase(name: String): String =
  name
    .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
    .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
    .toLowerCase
/**
 * For example, "Map[String, List[Integer]]" gives "dict[str, list[int]]". The final character of
 * each wrapper is dropped as its closing bracket.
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
 * For example, the text a"b on two lines becomes "a\"b\nc" on one line, so the value fits in a
 * single-line Python string.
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
 * Wraps the text in triple quotes as it is, without escaping anything.
 */
def pythonMultilineStringLiteral(value: String): String =
  "\"\"\"" + value + "\"\"\""
/**
 * The newline or over-100-character test picks the triple-quoted form. Other text uses the escaped
 * single-line form.
 */
def pythonOptionalStringLiteral(value: Option[String]): String =
  value match {
    case None => "None"
    case Some(value) if value.contains('\n') || value.length > 100 => pythonMultilineStringLiteral(value)
    case Some(value) => pythonStringLiteral(value)
  }
def operationMethodName(operationName: String): String =
  snakeCase(operationName)
def apiModuleName(tag: String): String =
  s"${tag}_api"
/**
 * For example, "order_items" gives "OrderItemsApiServiceProtocol".
 */
def protocolClassName(tag: String): String =
  s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}ApiServiceProtocol"
def routerImportAlias(moduleName: String): String =
  s"${moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}Router"
def modelsPackageName(packageName: String): String =
  s"$packageName.models"
/**
 * Falls back to the view's models package when typePackageNames has no entry for the type.
 */
def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
  ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
  s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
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
 * The timestamp format matters only for a bare "Timestamp": epoch seconds map to float and
 * HTTP-date to str.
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
def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String =
  if (required) httpMemberPythonType(typeName, timestampFormat)
  else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
/**
 * The decorator keeps the URI placeholders under their original member names. So a path parameter
 * whose Python name differs needs alias to match its placeholder; for example, "orderId" becomes
 * order_id: ... = Path(..., alias="orderId").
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
 * Payload members are excluded here and declared after the body binding instead.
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
 * For example, a required path label plus only optional payload members gives false, so the
 * document body defaults to None.
 */
def documentBodyRequired(operation: HttpOperation): Boolean =
  operation.inputMembers.exists(member => member.required && !isRouteParameter(member))
/**
 * Document bodies contribute the input shape name; member bodies contribute their distinct
 * structure types.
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
 * Merges body models, non-empty response variant types and model names referenced by member types.
 * The result has no duplicates and is sorted.
 */
def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
  val structureNames = service.structures.map(_.name).toSet
  val unionNames = service.unions.map(_.name).toSet
  val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
  val variantTypes =
    operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")
  val inputMemberModelTypes =
    (operation.inputMembers ++ bodyBindingMembers(operation))
      .flatMap { member =>
        HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames) ++
          (if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
      }
  (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
}
def bodyParameterBinding(required: Boolean): String =
  if (required) "Body(...)" else "Body(None)"
/**
 * Route members come first, then the body, each as name=name. This relies on the handler
 * parameters having exactly these snake-case names.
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
 * The twelve- and eight-space indents of the multi-line form match its place as the first argument
 * of the dispatch_api_response call inside the handler.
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
 * The handler annotation uses only the success variant, while the protocol's return type is a
 * union of all variants.
 */
def responseTypeName(operation: HttpOperation): String =
  operation.responseBinding.successVariant match {
    case None => "None"
    case Some(success) if success.variantTypeName == "__empty__" => "None"
    case Some(success) => success.variantTypeName
  }
/**
 * Non-empty variant types are kept once each in variant order, and None is added last when the
 * success variant is empty.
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
def responseVariantMediaType(mediaType: Option[String]): String =
  mediaType.map(value => s"'$value'").getOrElse("None")
/**
 * The pair strings are inserted between double quotes without escaping.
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
 * The member name is capitalised and appended to the union name; for example, "Payment" and "card"
 * give "PaymentCard".
 */
def unionVariantTypeName(unionName: String, memberName: String): String =
  s"$unionName${memberName.capitalize}"
def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
  memberNames
    .map(memberName => unionVariantTypeName(unionName, memberName))
    .mkString(" | ")
def unionMemberPythonType(member: HttpUnionMember): String =
  httpMemberPythonType(member.typeName, member.timestampFormat)
def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
  unionVariantTypeName(unionName, member.name) == member.typeName
/**
 * If any member collides, the imported union type is referred to as "<typeName>Shape".
 */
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
 * Only placeholders written exactly as {memberName} are renamed to the snake-case form.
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
 * Each line carries eight spaces of indentation, matching a method body inside a client class.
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
 * A single structure member is dumped with model_dump; a single plain member is passed as it is.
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
/**
 * Client parameters follow the same order as the handler's: route members, then body.
 */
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
// Opens the FastAPI import with APIRouter; the optional names follow in alphabetical order, each
// on its own line.
out << "  # noqa: F401\n\nfrom pydantic import Field  # noqa: F401\nfrom fastapi import (  # noqa: F401\n    APIRouter,\n"
// Body is imported when any operation in the group has a document or member body.
if (hasBodyBinding) {
out << "    Body,\n"
}
out << "    Depends,\n"
// Each of Header, Path and Query is imported only when the bindings set has an input of that kind.
if (bindings.exists {
  case HttpInputMemberBinding.Header(_) => true
  case _ => false
}) {
out << "    Header,\n"
}
if (bindings.exists {
  case HttpInputMemberBinding.PathLabel(_) => true
  case _ => false
}) {
out << "    Path,\n"
}
if (bindings.exists {
  case HttpInputMemberBinding.Query(_) => true
  case _ => false
}) {
out << "    Query,\n"
}
out << ")\n"
// Also catches datetime nested inside list or dict annotations by splitting on brackets, commas
// and spaces.
if (operations.flatMap(_.inputMembers).exists(m => httpMemberPythonType(m.typeName, m.timestampFormat).split("[\\[\\], ]+").contains("datetime"))) {
out << "from datetime import datetime  # noqa: F401\n"
}
if (operations.flatMap(_.inputMembers).exists(m => m.typeName.split("[\\[\\], ]+").contains("BigDecimal"))) {
out << "from decimal import Decimal  # noqa: F401\n"
}
// These three modules are expected under the view's package: the response dispatcher, the
// per-operation binding table and the services dependency.
out << "\nfrom "
out <<< ctx.packageName
out << ".api_response import dispatch_api_response\nfrom "
out <<< ctx.packageName
out << ".operation_bindings import OPERATION_HTTP_BINDINGS\nfrom "
out <<< ctx.packageName
out << ".app_services import ApiServices, get_api_services\n"
/**
 * Model types are imported once each, across all operations.
 */
val imports = operations.flatMap(operation => operationImportedModelNames(operation, ctx.service)).distinct.sorted
for (typeName <- imports) {
out << "from "
out <<< modelTypeImportModule(ctx, typeName)
out << " import "
out <<< typeName
out << "\n"
}
// The router is created at module level, before the decorators below that register on it.
out << "\nrouter = APIRouter()\n\n"
for (operation <- operations) {
// The HTTP method is lower-cased to pick the router decorator, such as GET giving @router.get. The
// URI is written unchanged.
out << "@router."
out <<< operation.method.toLowerCase()
out << "(\n    \""
out <<< operation.uri
out << "\",\n    responses={\n"
/**
 * Each distinct status code across the variants is listed once, in ascending order, with a generic
 * description.
 */
val responseStatuses = operation.responseBinding.allVariants.map(_.statusCode).distinct.sorted
for (statusCode <- responseStatuses) {
out << "        "
out <<< statusCode
out << ": {\"description\": \"Response\"},\n"
}
out << "    },\n    response_model_by_alias=True,\n)\nasync def "
out <<< operationMethodName(operation.name)
// The services parameter comes first and is resolved per request by get_api_services.
out << "(\n    services: Annotated[ApiServices, Depends(get_api_services)],\n"
// Route parameters carry FastAPI defaults here, unlike the protocol stubs.
for (member <- operation.inputMembers.filter(isRouteParameter)) {
out << "    "
out <<< snakeCase(member.name)
out << ": "
out <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
out << " = "
out <<< fastapiParameterBinding(member)
out << ",\n"
}
for (inputShape <- documentBodyInputShape(operation)) {
out << "    "
out <<< snakeCase(inputShape.getName)
out << ": "
out <<< inputShape.getName
out << " = "
// A document body is one parameter named after the input shape. It is Body(...) when any payload
// member is required and Body(None) otherwise.
out <<< bodyParameterBinding(documentBodyRequired(operation))
out << ",\n"
}
// Member body parameters are payload-bound, so fastapiParameterBinding renders each as Body(...)
// or Body(None).
for (member <- bodyBindingMembers(operation)) {
out << "    "
out <<< snakeCase(member.name)
out << ": "
out <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
out << " = "
out <<< fastapiParameterBinding(member)
out << ",\n"
}
out << ") -> "
out <<< responseTypeName(operation)
out << ":\n    return dispatch_api_response(\n        "
out <<< operationServiceCallExpression(routeGroup.tag, operation)
// Looks up the binding by the operation's snake-case method name, so the table's keys must use the
// same form.
out << ",\n        OPERATION_HTTP_BINDINGS[\""
out <<< operationMethodName(operation.name)
out << "\"],\n    )\n"
}
}
}
/**
 * Scalate entry point that hands the render context to the object's render.
 */
class RouteGroupRoutesSsp extends Template {
def render(context: _root_.org.fusesource.scalate.RenderContext): Unit = {
_root_.scalate.precompiled.python.src.http.server.python.src.http.server.fastapi.RouteGroupRoutesSsp.render(context)
}
}
