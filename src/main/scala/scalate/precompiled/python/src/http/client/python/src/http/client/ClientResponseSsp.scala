package scalate.precompiled.python.src.http.client.python.src.http.client

import org.fusesource.scalate._

object ClientResponseSsp {
  def scalateRender(renderContext: _root_.org.fusesource.scalate.RenderContext): Unit = {
    import _root_.com.jacoby6000.smithplates.http.model._
    import _root_.com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
    import _root_.com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
    def snakeCase(name: String): String = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase
    def pythonTypeName(typeName: String): String = if (typeName.startsWith("List[")) {
      val inner = typeName.substring(5, typeName.length - 1)
      s"list[${pythonTypeName(inner)}]"
    } else if (typeName.startsWith("Map[String, ")) {
      val inner = typeName.substring(12, typeName.length - 1)
      s"dict[str, ${pythonTypeName(inner)}]"
    } else typeName match {
      case "String" => "str"
      case "Integer" => "int"
      case "Blob" => "bytes"
      case "Long" => "int"
      case "Unit" => "None"
      case "Float" => "float"
      case "Document" => "object"
      case "BigDecimal" => "Decimal"
      case "Boolean" => "bool"
      case "BigInteger" => "int"
      case "Double" => "float"
      case "Timestamp" => "datetime"
      case other => other
    }
    def pythonStringLiteral(value: String): String = {
      val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n")
      s""""$escaped""""
    }
    def pythonMultilineStringLiteral(value: String): String = s"\"\"\"$value\"\"\""
    def pythonOptionalStringLiteral(value: Option[String]): String = value match {
      case None => "None"
      case Some(doc) =>
        if (doc.contains('\n') || doc.length > 100) pythonMultilineStringLiteral(doc)
        else pythonStringLiteral(doc)
    }
    def operationMethodName(operationName: String): String = snakeCase(operationName)
    def apiModuleName(tag: String): String = s"${tag}_api"
    def protocolClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString("") +
        "ApiServiceProtocol"
    def routerImportAlias(moduleName: String): String =
      moduleName
        .split("_")
        .filter(_.nonEmpty)
        .map(segment => s"${segment.head.toUpper}${segment.tail}")
        .mkString("") + "Router"
    def modelsPackageName(packageName: String): String = s"$packageName.models"
    def modelTypePackageName(implicit ctx: HttpCodegenTemplateView, typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
    def modelTypeImportModule(implicit ctx: HttpCodegenTemplateView, typeName: String): String =
      s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
    def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"
    def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"
    def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"
    def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined
    def serviceErrorsNeedProblemImport(service: HttpService): Boolean = service.serviceErrors.exists(serviceErrorUsesProblem)
    def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String = binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
    def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
      if (typeName == "Timestamp") timestampFormat match {
        case Some(HttpTimestampFormat.EpochSeconds) => "float"
        case Some(HttpTimestampFormat.HttpDate) => "str"
        case _ => "datetime"
      }
      else pythonTypeName(typeName)
    def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String =
      if (required) httpMemberPythonType(typeName, timestampFormat)
      else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    def fastapiParameterBinding(member: HttpOperationInputMember): String = member.binding match {
      case _: HttpInputMemberBinding.PathLabel =>
        val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
        if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
      case HttpInputMemberBinding.Query(queryName) =>
        if (member.required) s"""Query(..., alias="$queryName")""" else s"""Query(None, alias="$queryName")"""
      case HttpInputMemberBinding.Header(headerName) =>
        if (member.required) s"""Header(..., alias="$headerName")""" else s"""Header(None, alias="$headerName")"""
      case _: HttpInputMemberBinding.Payload =>
        if (member.required) "Body(...)" else "Body(None)"
    }
    def isRouteParameter(member: HttpOperationInputMember): Boolean = member.binding match {
      case _: HttpInputMemberBinding.Payload => false
      case _ => true
    }
    def operationHasBody(operation: HttpOperation): Boolean =
      operation.bodyBinding != HttpOperationBodyBinding.None
    def routeGroupHasBody(operations: List[HttpOperation]): Boolean = operations.exists(operationHasBody)
    def documentBodyInputShape(operation: HttpOperation) =
      operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document => Some(document.inputShape)
        case _ => None
      }
    def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
      operation.bodyBinding match {
        case bodyMembers: HttpOperationBodyBinding.Members => bodyMembers.members
        case _ => Nil
      }
    def documentBodyRequired(operation: HttpOperation): Boolean = operation.inputMembers.exists(_.required)
    def operationBodyModelNames(operation: HttpOperation): List[String] =
      operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document => List(document.inputShape.getName)
        case bodyMembers: HttpOperationBodyBinding.Members =>
          bodyMembers.members
            .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            .map(_.typeName)
            .distinct
        case _ => Nil
      }
    def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
      val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
        val referenced = _root_.com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames(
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
    def bodyParameterBinding(required: Boolean): String = if (required) "Body(...)" else "Body(None)"
    def operationCallArgumentList(operation: HttpOperation): List[String] = {
      val routeArgs = operation.inputMembers
        .filter(isRouteParameter)
        .map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      val bodyArgs = operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(document.inputShape.getName)
          List(s"$paramName=$paramName")
        case bodyMembers: HttpOperationBodyBinding.Members =>
          bodyMembers.members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
        case _ =>
          Nil
      }
      routeArgs ++ bodyArgs
    }
    def operationCallArguments(operation: HttpOperation): String =
      operationCallArgumentList(operation).mkString(", ")
    def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if (args.length <= 2) s"await $target(${operationCallArguments(operation)})"
      else s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
    }
    def responseTypeName(operation: HttpOperation): String =
      operation.responseBinding.successVariant match {
        case None => "None"
        case Some(variant) if variant.variantTypeName == "__empty__" => "None"
        case Some(variant) => variant.variantTypeName
      }
    def operationProtocolReturnType(operation: HttpOperation): String = {
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__").distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types
      if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
    }
    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => s"'$value'").getOrElse("None")
    def pythonTupleOfPairs(pairs: List[(String, String)]): String =
      pairs match {
        case Nil => "()"
        case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
        case _ =>
          pairs.map { case (left, right) => s"(\"$left\", \"$right\")" }
            .mkString("(", ", ", ")")
      }
    def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String = pythonTupleOfPairs(headerBindings)
    def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String = pythonTupleOfPairs(staticHeaders)
    def structureMemberPythonType(member: HttpStructureMember): String = httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionVariantTypeName(unionName: String, memberName: String): String = s"$unionName${memberName.capitalize}"
    def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
      memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")
    def unionMemberPythonType(member: HttpUnionMember): String = httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
      unionVariantTypeName(unionName, member.name) == member.typeName
    def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
      if (members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape" else typeName
    def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape" else unionMemberPythonType(member)
    def clientClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString("") + "ApiClient"
    def clientModuleName(tag: String): String = s"${tag}_client"
    def isPathLabelMember(member: HttpOperationInputMember): Boolean = member.binding match {
      case _: HttpInputMemberBinding.PathLabel => true
      case _ => false
    }
    def isHeaderMember(member: HttpOperationInputMember): Boolean = member.binding match {
      case _: HttpInputMemberBinding.Header => true
      case _ => false
    }
    def clientRequestUrlExpression(operation: HttpOperation): String = {
      val interpolatedUri = operation.inputMembers.filter(isPathLabelMember).foldLeft(operation.uri) { (uri, member) =>
        uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      }
      s"""f"{self._base_url}$interpolatedUri""""
    }
    def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] = operation.inputMembers.filter(isHeaderMember)
    def clientHeaderBindingName(member: HttpOperationInputMember): String = member.binding match {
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
            s"""        headers["$headerName"] = str($paramName)"""
          } else {
            s"""        if $paramName is not None:
            |            headers["$headerName"] = str($paramName)""".stripMargin
          }
        }
        ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
      }
    }
    def clientRequestJsonArgument(operation: HttpOperation): String =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.None =>
          ""
        case document: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(document.inputShape.getName)
          s""", json=$paramName.model_dump(mode="json", exclude_none=True)"""
        case bodyMembers: HttpOperationBodyBinding.Members if bodyMembers.members.size == 1 =>
          val member = bodyMembers.members.head
          if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            s""", json=${snakeCase(member.name)}.model_dump(mode="json", exclude_none=True)"""
          else
            s""", json=${snakeCase(member.name)}"""
        case bodyMembers: HttpOperationBodyBinding.Members =>
          val entries = bodyMembers.members.map(member => s""""${member.name}": ${snakeCase(member.name)}""").mkString(", ")
          s", json={$entries}"
      }
    def clientMethodParameters(operation: HttpOperation): List[String] = {
      val routeParams = operation.inputMembers
        .filter(isRouteParameter)
        .map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      val bodyParams = operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document =>
          List(s"${snakeCase(document.inputShape.getName)}: ${document.inputShape.getName}")
        case bodyMembers: HttpOperationBodyBinding.Members =>
          bodyMembers.members.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
        case _ =>
          Nil
      }
      routeParams ++ bodyParams
    }
    def clientMethodReturnType(operation: HttpOperation): String = operationProtocolReturnType(operation)
    val context: RenderContext = renderContext.attribute("context")
    val ctx: HttpCodegenTemplateView = renderContext.attribute("ctx");
    val responseTypes = ctx.service.routeGroups.flatMap(_.operations).flatMap { operation =>
      operation.responseBinding.allVariants.map(_.variantTypeName)
    }.filterNot(_ == "__empty__").distinct.sorted
    renderContext << """# Generated by smithplates HTTP codegen. Do not edit.

from __future__ import annotations

import httpx
from pydantic import BaseModel

from """
    renderContext <<< (ctx.packageName)
    renderContext << """.client.operation_bindings import ClientOperationHttpBinding
"""
    responseTypes.foreach { typeName =>
      renderContext << """from """
      renderContext <<< (modelTypeImportModule(ctx, typeName))
      renderContext << """ import """
      renderContext <<< (typeName)
      renderContext << """
"""
    }
    // The s-interpolator turns each \" into a plain quote for the Python docstring.
    renderContext << s"""

class ClientResponseError(Exception):
    \"\"\"Raised when an HTTP response cannot be mapped to a generated API model.\"\"\"


_MODEL_TYPES: dict[str, type[BaseModel]] = {
"""
    responseTypes.foreach { typeName =>
      renderContext << "    \""
      renderContext <<< (typeName)
      renderContext << """": """
      renderContext <<< (typeName)
      renderContext << """,
"""
    }
    renderContext << s"""}


def parse_client_response(
    response: httpx.Response,
    binding: ClientOperationHttpBinding,
) -> BaseModel | None:
    \"\"\"Map an HTTP response to a generated API model using Smithy-derived bindings.\"\"\"
    if response.status_code == 204 or binding.variants_by_status.get(response.status_code) == "__empty__":
        if response.status_code >= 400:
            response.raise_for_status()
        return None

    variant = binding.variant_for_status(response.status_code)
    type_name = binding.type_name_for_status(response.status_code)
    model_type = _resolve_model_type(type_name)

    payload: dict[str, object] = {}
    if variant.media_type is not None and response.content:
        body = response.json()
        if isinstance(body, dict):
            payload = dict(body)

    for member_name, header_name in variant.header_bindings:
        if header_name in response.headers:
            payload[member_name] = response.headers[header_name]

    if variant.media_type is None and not variant.header_bindings:
        if response.status_code >= 400:
            response.raise_for_status()
        return None

    if response.status_code >= 400:
        return model_type.model_validate(payload)

    response.raise_for_status()
    if not payload and variant.media_type is None:
        return None
    return model_type.model_validate(payload)


def _resolve_model_type(type_name: str) -> type[BaseModel]:
    model_type = _MODEL_TYPES.get(type_name)
    if model_type is None:
        msg = f"Unknown generated API model type {type_name!r}"
        raise ClientResponseError(msg)
    return model_type
"""
  }
}

class ClientResponseSsp extends Template {
  def render(context: RenderContext): Unit = ClientResponseSsp.scalateRender(context)
}
