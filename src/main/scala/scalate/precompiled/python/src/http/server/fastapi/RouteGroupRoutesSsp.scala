/*
 * Renders a FastAPI router module for one route group. Each operation becomes a decorated async
 * handler that injects the ApiServices dependency, declares each input as a Path, Query, Header or
 * Body parameter, and awaits the matching method on services.<tag>_api. It then hands that result,
 * together with the operation's entry in OPERATION_HTTP_BINDINGS, to dispatch_api_response. The
 * companion's render function defines its naming and type helpers first, then reads the route
 * group from ctx and writes the imports, the router and the handlers, in that order. The fastapi
 * import list is built from the binding kinds actually present, and the handler signature and the
 * service call share one parameter order: route members first, then the body.
 */
package scalate.precompiled.python.src.http.server.fastapi

import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.*
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames
import org.fusesource.scalate.{RenderContext, Template}
import scala.collection.immutable.Seq
class $_scalate_$route_group_routes_ssp extends Template {
  override def render(context: RenderContext): Unit = _root_.scalate.precompiled.python.src.http.server.fastapi.$_scalate_$route_group_routes_ssp.$_scalate_$render(context)
}
object $_scalate_$route_group_routes_ssp {
  def $_scalate_$render(renderContext: RenderContext): Unit = {
  val context = renderContext.attribute[RenderContext]("context")
  val ctx = renderContext.attribute[HttpCodegenTemplateView]("ctx")
  
  /**
   * listPets → list_pets and v2Name → v2_name; an acronym followed by a word, as in URLPath,
   * becomes url_path.
   */
  def snakeCase(name: String): String =
    name
      .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
      .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
      .toLowerCase
  
  /**
   * Wrappers are peeled recursively, e.g. List[Map[String, Blob]] → list[dict[str, bytes]]; names
   * outside the table pass through unchanged.
   */
  def pythonTypeName(typeName: String): String =
    if (typeName.startsWith("List[")) {
      val inner = typeName.substring(5, typeName.length - 1)
      s"list[${pythonTypeName(inner)}]"
    } else if (typeName.startsWith("Map[String, ")) {
      val inner = typeName.substring("Map[String, ".length, typeName.length - 1)
      s"dict[str, ${pythonTypeName(inner)}]"
    } else {
      typeName match {
        case "String" => "str"
        case "Integer" => "int"
        case "Long" => "int"
        case "Float" => "float"
        case "Double" => "float"
        case "Boolean" => "bool"
        case "BigInteger" => "int"
        case "BigDecimal" => "Decimal"
        case "Timestamp" => "datetime"
        case "Blob" => "bytes"
        case "Document" => "object"
        case "Unit" => "None"
        case other => other
      }
    }
  
  def pythonStringLiteral(value: String): String =
    "\"" + value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r\n", "\\n")
      .replace("\n", "\\n")
      .replace("\r", "\\n") + "\""
  
  def pythonMultilineStringLiteral(value: String): String =
    s"\"\"\"$value\"\"\""
  
  /**
   * A one-line value of exactly 100 characters still gets the escaped one-line form; at 101
   * characters, or with any newline, it goes into triple quotes.
   */
  def pythonOptionalStringLiteral(value: Option[String]): String =
    value match {
      case None => "None"
      case Some(value) if !value.contains('\n') && value.length <= 100 =>
        pythonStringLiteral(value)
      case Some(value) =>
        pythonMultilineStringLiteral(value)
    }
  
  def operationMethodName(operationName: String): String =
    snakeCase(operationName)
  
  def apiModuleName(tag: String): String =
    s"${tag}_api"
  
  def protocolClassName(tag: String): String =
    tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiServiceProtocol"
  
  def routerImportAlias(moduleName: String): String =
    moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "Router"
  
  def modelsPackageName(packageName: String): String =
    s"$packageName.models"
  
  def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
    // Uses the type-specific package from typePackageNames, or else the common models package;
    // modelTypeImportModule then appends the snake_cased type name.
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
   * A bare Timestamp member honours its format (EpochSeconds → float, HttpDate → str, otherwise
   * datetime); every other name is delegated to pythonTypeName.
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
  
  def httpMemberTypeAnnotation(
    typeName: String,
    timestampFormat: Option[HttpTimestampFormat],
    required: Boolean
  ): String =
    if (required) {
      httpMemberPythonType(typeName, timestampFormat)
    } else {
      s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    }
  
  /**
   * Ellipsis marks a FastAPI parameter as required, and None makes it optional. Query and header
   * members are always aliased to their wire name, e.g. header X-Request-Id → Header(...,
   * alias="X-Request-Id").
   */
  def fastapiParameterBinding(member: HttpOperationInputMember): String =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel =>
        // The alias is added only when the declared name is not already snake_case, e.g. petId →
        // Path(..., alias="petId") but id → Path(...).
        val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
        if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
      case HttpInputMemberBinding.Query(queryName) =>
        if (member.required) s"Query(..., alias=\"$queryName\")" else s"Query(None, alias=\"$queryName\")"
      case HttpInputMemberBinding.Header(headerName) =>
        if (member.required) s"Header(..., alias=\"$headerName\")" else s"Header(None, alias=\"$headerName\")"
      case HttpInputMemberBinding.Payload(_) =>
        // Payload members are aliased the same way, e.g. an optional petName → Body(None,
        // alias="petName").
        val bodyAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
        if (member.required) s"Body(...$bodyAlias)" else s"Body(None$bodyAlias)"
    }
  
  def isRouteParameter(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case HttpInputMemberBinding.Payload(_) => false
      case _ => true
    }
  
  def operationHasBody(operation: HttpOperation): Boolean =
    operation.bodyBinding != HttpOperationBodyBinding.None
  
  def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
    operations.exists(operationHasBody)
  
  def documentBodyInputShape(operation: HttpOperation) =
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
   * Looks at the payload members only, not at route parameters.
   */
  def documentBodyRequired(operation: HttpOperation): Boolean =
    operation.inputMembers.exists(member => member.required && !isRouteParameter(member))
  
  def operationBodyModelNames(operation: HttpOperation): List[String] =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) => List(inputShape.getName)
      case HttpOperationBodyBinding.Members(members) =>
        members.filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName)).map(_.typeName).distinct
      case _ => Nil
    }
  
  /**
   * Model names needed by one operation: body models, non-empty response variant types and every
   * model a member's type refers to, deduplicated and sorted; the import loop below merges these
   * across operations.
   */
  def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
    val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap(member =>
      val referenced = referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
      val direct = if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
      referenced ++ direct
    )
    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }
  
  def bodyParameterBinding(required: Boolean): String =
    if (required) "Body(...)" else "Body(None)"
  
  /**
   * Each argument is name=name with the snake_cased parameter name, so it lines up with the
   * handler parameter of the same name written below.
   */
  def operationCallArgumentList(operation: HttpOperation): List[String] = {
    val routeArgs = operation.inputMembers.filter(isRouteParameter).map(member =>
      s"${snakeCase(member.name)}=${snakeCase(member.name)}"
    )
  
    val bodyArgs = operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        List(s"$paramName=$paramName")
      case HttpOperationBodyBinding.Members(bodyMembers) =>
        bodyMembers.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ =>
        Nil
    }
  
    routeArgs ++ bodyArgs
  }
  
  def operationCallArguments(operation: HttpOperation): String =
    operationCallArgumentList(operation).mkString(", ")
  
  /**
   * Calls services.<tag>_api.<operation>; with three arguments such as pet_id, limit and a body,
   * the call is split over lines at a 12-space indent with a trailing comma.
   */
  def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
  
    if (args.length <= 2)
      s"await $target(${operationCallArguments(operation)})"
    else
      s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
  }
  
  /**
   * Only the success variant decides the handler's return annotation; a missing or __empty__
   * success gives None.
   */
  def responseTypeName(operation: HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant) => variant.variantTypeName
    }
  
  def operationProtocolReturnType(operation: HttpOperation): String =
  {
    val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
    val types =
      operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__").distinct
  
    val allTypes = if (hasEmptySuccess) types :+ "None" else types
  
    if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
  }
  
  def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")
  
  /**
   * A lone pair needs the trailing comma so that Python reads a one-element tuple: (("a", "b"),).
   */
  def pythonTupleOfPairs(pairs: List[(String, String)]): String =
    pairs match {
      case Nil =>
        "()"
      case (a, b) :: Nil =>
        s"((\"$a\", \"$b\"),)"
      case _ =>
        pairs
          .map { case (left, right) => s"(\"$left\", \"$right\")" }
          .mkString("(", ", ", ")")
    }
  
  def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
    pythonTupleOfPairs(headerBindings)
  
  def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
    pythonTupleOfPairs(staticHeaders)
  
  def structureMemberPythonType(member: HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)
  
  def unionVariantTypeName(unionName: String, memberName: String): String =
    s"${unionName}${memberName.capitalize}"
  
  def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
    memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")
  
  def unionMemberPythonType(member: HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)
  
  def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName
  
  def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
    if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape" else typeName
  
  /**
   * A member whose type is named exactly like its variant, e.g. union Shape with member circle of
   * type ShapeCircle, is referred to as ShapeCircleShape so the two names do not clash.
   */
  def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
    if (unionMemberTypeNameCollidesWithVariant(unionName, member))
      s"${member.typeName}Shape"
    else
      unionMemberPythonType(member)
  
  def clientClassName(tag: String): String =
    tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiClient"
  
  def clientModuleName(tag: String): String =
    s"${tag}_client"
  
  def isPathLabelMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel => true
      case _ => false
    }
  
  def isHeaderMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case HttpInputMemberBinding.Header(_) => true
      case _ => false
    }
  
  /**
   * E.g. /users/{userId} becomes f"{self._base_url}/users/{user_id}" when userId is a path label
   * member.
   */
  def clientRequestUrlExpression(operation: HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
      uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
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
  
  def clientRequestHeadersBlock(operation: HttpOperation): String = {
    val headerMembers = clientHeaderMembers(operation)
    if (headerMembers.isEmpty) {
      "        headers: dict[str, str] | None = None"
    } else {
      val assignmentLines = headerMembers.map { member =>
        val headerName = clientHeaderBindingName(member)
        val paramName = snakeCase(member.name)
  
        if (member.required) {
          s"        headers[\"$headerName\"] = str($paramName)"
        } else {
          s"""        if $paramName is not None:
             |            headers["$headerName"] = str($paramName)""".stripMargin
        }
      }
  
      ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
    }
  }
  
  /**
   * Several body members become a dict literal keyed by wire name; a single member is passed on
   * its own, dumped with model_dump when its type is a structure.
   */
  def clientRequestJsonArgument(operation: HttpOperation): String =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.None =>
        ""
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        s""", json=$paramName.model_dump(mode="json", exclude_none=True)"""
      case HttpOperationBodyBinding.Members(bodyMembers) =>
        if (bodyMembers.size == 1) {
          val member = bodyMembers.head
          if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
            s""", json=${snakeCase(member.name)}.model_dump(mode="json", exclude_none=True)"""
          } else {
            s""", json=${snakeCase(member.name)}"""
          }
        } else {
          val entries = bodyMembers.map(member => s""""${member.name}": ${snakeCase(member.name)}""").mkString(", ")
          s", json={$entries}"
        }
    }
  
  def clientMethodParameters(operation: HttpOperation): List[String] = {
    val routeParams = operation.inputMembers.filter(isRouteParameter).map(member =>
      s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
    )
  
    val bodyParams = operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
      case HttpOperationBodyBinding.Members(bodyMembers) =>
        bodyMembers.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      case _ =>
        Nil
    }
  
    routeParams ++ bodyParams
  }
  
  def clientMethodReturnType(operation: HttpOperation): String =
    operationProtocolReturnType(operation)
  
  /**
   * Option.get throws NoSuchElementException when the view has no route group, before any output
   * is written.
   */
  val routeGroup = ctx.routeGroup.get
  val operations = routeGroup.operations
  /**
   * Every binding of every input member across the group; only which kinds occur is tested when
   * the fastapi import list is built.
   */
  val bindings = operations.flatMap(_.inputMembers.map(_.binding)).toSet
  /**
   * True when any operation has a Document or Members body, the two cases whose handlers use
   * Body(...).
   */
  val hasBodyBinding = routeGroupHasBody(operations)
  val typingSymbols = _root_.scala.List.apply[scala.Predef.String]("Annotated")
  renderContext << "from typing import "
  renderContext <<< typingSymbols.mkString(", ")
  // APIRouter and Depends are always written, since the router line and the services parameter use
  // them; Body goes before Depends and Header, Path and Query after it, so the list stays
  // alphabetical.
  renderContext << "  # noqa: F401\n\nfrom pydantic import Field  # noqa: F401\nfrom fastapi import (  # noqa: F401\n    APIRouter,\n"
  
  if (hasBodyBinding) {
  renderContext << "    Body,\n"
  
  }
  renderContext << "    Depends,\n"
  
  // Header, Path and Query are each imported only when at least one input member in the group uses
  // that binding kind.
  if (bindings.exists(((binding) => binding match {
  case HttpInputMemberBinding.Header(_) => true
  case _ => false
}))) {
  renderContext << "    Header,\n"
  
  }
  
  // PathLabel is matched by type rather than by extracting a field, so any path label counts.
  if (bindings.exists(((binding) => binding match {
  case _: HttpInputMemberBinding.PathLabel => true
  case _ => false
}))) {
  renderContext << "    Path,\n"
  
  }
  
  if (bindings.exists(((binding) => binding match {
  case HttpInputMemberBinding.Query(_) => true
  case _ => false
}))) {
  renderContext << "    Query,\n"
  
  }
  renderContext << ")\n"
  
  // Only members whose Python annotation contains datetime, including nested ones such as
  // dict[str, datetime], pull in this import; epoch-seconds and HTTP-date timestamps do not.
  if ((operations.flatMap(((op) => op.inputMembers)).exists(((m) => ((httpMemberPythonType(m.typeName, m.timestampFormat).split("[\\[\\], ]+").contains("datetime"))))))) {
  renderContext << "from datetime import datetime  # noqa: F401\n"
  
  }
  // Checks the raw type name, so BigDecimal anywhere inside a List or Map wrapper imports Decimal,
  // the type pythonTypeName maps it to.
  if (operations.flatMap(((op) => op.inputMembers)).exists(((m) => m.typeName.split("[\\[\\], ]+").contains("BigDecimal")))) {
  renderContext << "from decimal import Decimal  # noqa: F401\n"
  }
  // Three fixed imports from the package root: the response dispatcher, the per-operation binding
  // table, and the services container with its dependency provider.
  renderContext << "\nfrom "
  renderContext <<< ctx.packageName
  renderContext << ".api_response import dispatch_api_response\nfrom "
  renderContext <<< ctx.packageName
  renderContext << ".operation_bindings import OPERATION_HTTP_BINDINGS\nfrom "
  renderContext <<< ctx.packageName
  renderContext << ".app_services import ApiServices, get_api_services\n"
  
  // One import per distinct model across all operations, sorted, so models shared by several
  // operations are imported once.
  for (typeName <- operations.flatMap(((op) => operationImportedModelNames(op, ctx.service))).distinct.sorted) {
  renderContext << "from "
  renderContext <<< modelTypeImportModule(ctx, typeName)
  renderContext << " import "
  renderContext <<< typeName
  renderContext << "\n"
  
  }
  // One router per module; every handler below registers on it through its decorator.
  renderContext << "\nrouter = APIRouter()\n\n"
  for (operation <- operations) {
  renderContext << "@router."
  // The lowercased HTTP method picks the decorator, e.g. POST → @router.post.
  renderContext <<< operation.method.toLowerCase
  renderContext << "(\n    \""
  // The URI is written verbatim, so each {label} in it has to match a handler parameter name or a
  // Path alias; fastapiParameterBinding supplies the alias whenever snake_casing renamed the
  // label.
  renderContext <<< operation.uri
  renderContext << "\",\n    responses={\n"
  // One responses entry per distinct status code, in ascending order and with a fixed description;
  // two variants that share 404 produce a single 404 entry.
  for (statusCode <- operation.responseBinding.allVariants.map(_.statusCode).distinct.sorted) {
  renderContext << "        "
  renderContext <<< statusCode
  renderContext << ": {\"description\": \"Response\"},\n"
  
  }
  renderContext << "    },\n    response_model_by_alias=True,\n)\nasync def "
  renderContext <<< operationMethodName(operation.name)
  // services always comes first; FastAPI resolves it through Depends(get_api_services), and the
  // service call in the body uses it.
  renderContext << "(\n    services: Annotated[ApiServices, Depends(get_api_services)],\n"
  // Route members get their annotation plus a FastAPI default, e.g. an optional query member limit
  // → limit: int | None = Query(None, alias="limit").
  for (member <- operation.inputMembers.filter(((m) => isRouteParameter(m)))) {
  renderContext << "    "
  renderContext <<< snakeCase(member.name)
  renderContext << ": "
  renderContext <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
  renderContext << " = "
  renderContext <<< fastapiParameterBinding(member)
  renderContext << ",\n"
  
  }
  // A Document binding gives one parameter named and typed after the input shape, e.g.
  // create_pet_input: CreatePetInput = Body(...).
  for (inputShape <- documentBodyInputShape(operation)) {
  renderContext << "    "
  renderContext <<< snakeCase(inputShape.getName)
  renderContext << ": "
  renderContext <<< inputShape.getName
  renderContext << " = "
  // The document body is required when any payload member is required; route parameters do not count.
  renderContext <<< bodyParameterBinding(documentBodyRequired(operation))
  renderContext << ",\n"
  
  }
  // A Members binding gives one parameter per body member, each bound through
  // fastapiParameterBinding; for any one operation, at most one of this loop and the previous one
  // writes anything.
  for (member <- bodyBindingMembers(operation)) {
  renderContext << "    "
  renderContext <<< snakeCase(member.name)
  renderContext << ": "
  renderContext <<< httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)
  renderContext << " = "
  renderContext <<< fastapiParameterBinding(member)
  renderContext << ",\n"
  
  }
  renderContext << ") -> "
  // Annotated with the success type alone, not with the union of all variant types that
  // operationProtocolReturnType builds.
  renderContext <<< responseTypeName(operation)
  // The handler returns whatever dispatch_api_response produces from the awaited service result
  // and the operation's binding entry.
  renderContext << ":\n    return dispatch_api_response(\n        "
  renderContext <<< operationServiceCallExpression(routeGroup.tag, operation)
  renderContext << ",\n        OPERATION_HTTP_BINDINGS[\""
  // The table key is the snake_cased operation name, e.g. GetPet → "get_pet", so
  // OPERATION_HTTP_BINDINGS needs an entry under that key or the lookup raises KeyError.
  renderContext <<< operationMethodName(operation.name)
  renderContext << "\"],\n    )\n"
  
  }
  
  }
}
