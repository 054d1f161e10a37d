package scalate.precompiled.python.src.http.models.python.src.http.models

import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.*
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView

object StringEnumTemplate:
  def render(renderContext: org.fusesource.scalate.RenderContext): Unit =
    val context = renderContext.attribute[org.fusesource.scalate.RenderContext]("context")
    val stringEnum = renderContext.attribute[HttpStringEnum]("stringEnum")
    def snakeCase(name: String): String = name
      .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
      .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
      .toLowerCase
    def pythonTypeName(typeName: String): String = typeName match
      case listType if listType.startsWith("List[") =>
        val inner = listType.substring("List[".length, listType.length - 1)
        s"list[${pythonTypeName(inner)}]"
      case mapType if mapType.startsWith("Map[String, ") =>
        val inner = mapType.substring("Map[String, ".length, mapType.length - 1)
        s"dict[str, ${pythonTypeName(inner)}]"
      case "String" => "str"
      case "Integer" => "int"
      case "Boolean" => "bool"
      case "Float" => "float"
      case "Double" => "float"
      case "Long" => "int"
      case "Blob" => "bytes"
      case "Timestamp" => "datetime"
      case "Document" => "object"
      case "Unit" => "None"
      case "BigInteger" => "int"
      case "BigDecimal" => "Decimal"
      case other => other
    def pythonStringLiteral(value: String): String =
      "\"" + value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n") + "\""
    def pythonMultilineStringLiteral(value: String): String =
      "\"\"\"" + value + "\"\"\""
    def pythonOptionalStringLiteral(value: Option[String]): String = value match
      case None => "None"
      case Some(value) if !value.contains('\n') && value.length <= 100 => pythonStringLiteral(value)
      case Some(value) => pythonMultilineStringLiteral(value)
    def operationMethodName(operationName: String): String = snakeCase(operationName)
    def apiModuleName(tag: String): String = s"${tag}_api"
    def protocolClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiServiceProtocol"
    def routerImportAlias(moduleName: String): String =
      moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "Router"
    def modelsPackageName(packageName: String): String = s"$packageName.models"
    def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
    def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
      s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
    def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"
    def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"
    def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"
    def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined
    def serviceErrorsNeedProblemImport(service: HttpService): Boolean = service.serviceErrors.exists(_.problemBinding.isDefined)
    def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
    def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
      if typeName == "Timestamp" then
        timestampFormat match
          case Some(HttpTimestampFormat.EpochSeconds) => "float"
          case Some(HttpTimestampFormat.HttpDate) => "str"
          case _ => "datetime"
      else pythonTypeName(typeName)
    def httpMemberTypeAnnotation(
      typeName: String,
      timestampFormat: Option[HttpTimestampFormat],
      required: Boolean
    ): String =
      if required then httpMemberPythonType(typeName, timestampFormat)
      else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    def fastapiParameterBinding(member: HttpOperationInputMember): String = member.binding match
      case _: HttpInputMemberBinding.PathLabel =>
        val pathAlias = if snakeCase(member.name) == member.name then "" else s", alias=\"${member.name}\""
        if member.required then s"Path(...${pathAlias})"
        else s"Path(None${pathAlias})"
      case HttpInputMemberBinding.Query(queryName) =>
        if member.required then s"Query(..., alias=\"$queryName\")"
        else s"Query(None, alias=\"$queryName\")"
      case HttpInputMemberBinding.Header(headerName) =>
        if member.required then s"Header(..., alias=\"$headerName\")"
        else s"Header(None, alias=\"$headerName\")"
      case _: HttpInputMemberBinding.Payload =>
        if member.required then "Body(...)" else "Body(None)"
    def isRouteParameter(member: HttpOperationInputMember): Boolean = member.binding match
      case _: HttpInputMemberBinding.Payload => false
      case _ => true
    def operationHasBody(operation: HttpOperation): Boolean = operation.bodyBinding match
      case HttpOperationBodyBinding.None => false
      case _ => true
    def routeGroupHasBody(operations: List[HttpOperation]): Boolean = operations.exists(operationHasBody)
    def documentBodyInputShape(operation: HttpOperation): Option[software.amazon.smithy.model.shapes.ShapeId] =
      operation.bodyBinding match
        case HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
        case _ => None
    def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
      operation.bodyBinding match
        case HttpOperationBodyBinding.Members(members) => members
        case _ => Nil
    def documentBodyRequired(operation: HttpOperation): Boolean =
      operation.inputMembers.exists(_.required)
    def operationBodyModelNames(operation: HttpOperation): List[String] =
      operation.bodyBinding match
        case HttpOperationBodyBinding.Document(inputShape) => List(inputShape.getName)
        case HttpOperationBodyBinding.Members(members) =>
          members.filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName)).map(_.typeName).distinct
        case _ => Nil
    def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] =
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
      val inputMemberModelTypes =
        (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
          val referenced = com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames(
            member.typeName,
            structureNames,
            unionNames,
            enumNames
          )
          val direct =
            if HttpSmithyTypeResolver.isStructureTypeName(member.typeName) then List(member.typeName)
            else Nil
          referenced ++ direct
        }
      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    def bodyParameterBinding(required: Boolean): String = if required then "Body(...)" else "Body(None)"
    def operationCallArgumentList(operation: HttpOperation): List[String] =
      val routeArgs = operation.inputMembers.filter(isRouteParameter).map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      val bodyArgs = operation.bodyBinding match
        case HttpOperationBodyBinding.Document(inputShape) =>
          val paramName = snakeCase(inputShape.getName)
          List(s"$paramName=$paramName")
        case HttpOperationBodyBinding.Members(members) =>
          members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
        case _ => Nil
      routeArgs ++ bodyArgs
    def operationCallArguments(operation: HttpOperation): String =
      operationCallArgumentList(operation).mkString(", ")
    def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String =
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if args.length <= 2 then
        s"await $target(${operationCallArguments(operation)})"
      else
        s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
    def responseTypeName(operation: HttpOperation): String =
      operation.responseBinding.successVariant match
        case None => "None"
        case Some(variant) if variant.variantTypeName == "__empty__" => "None"
        case Some(variant) => variant.variantTypeName
    def operationProtocolReturnType(operation: HttpOperation): String =
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types =
        operation.responseBinding.allVariants
          .map(_.variantTypeName)
          .filterNot(_ == "__empty__")
          .distinct
      val allTypes = if hasEmptySuccess then types :+ "None" else types
      if allTypes.isEmpty then "None" else allTypes.mkString(" | ")
    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => s"'$value'").getOrElse("None")
    def pythonTupleOfPairs(pairs: List[(String, String)]): String = pairs match
      case Nil => "()"
      case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
      case many =>
        many.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
    def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
      pythonTupleOfPairs(headerBindings)
    def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
      pythonTupleOfPairs(staticHeaders)
    def structureMemberPythonType(member: HttpStructureMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionVariantTypeName(unionName: String, memberName: String): String =
      s"${unionName}${memberName.capitalize}"
    def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
      memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")
    def unionMemberPythonType(member: HttpUnionMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
      unionVariantTypeName(unionName, member.name) == member.typeName
    def unionImportedTypeAlias(
      typeName: String,
      unionName: String,
      members: Seq[HttpUnionMember]
    ): String =
      if members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _)) then s"${typeName}Shape"
      else typeName
    def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
      if unionMemberTypeNameCollidesWithVariant(unionName, member) then s"${member.typeName}Shape"
      else unionMemberPythonType(member)
    def clientClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiClient"
    def clientModuleName(tag: String): String = s"${tag}_client"
    def isPathLabelMember(member: HttpOperationInputMember): Boolean = member.binding match
      case _: HttpInputMemberBinding.PathLabel => true
      case _ => false
    def isHeaderMember(member: HttpOperationInputMember): Boolean = member.binding match
      case HttpInputMemberBinding.Header(_) => true
      case _ => false
    def clientRequestUrlExpression(operation: HttpOperation): String =
      val pathMembers = operation.inputMembers.filter(isPathLabelMember)
      val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
        uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      }
      s"f\"{self._base_url}$interpolatedUri\""
    def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
      operation.inputMembers.filter(isHeaderMember)
    def clientHeaderBindingName(member: HttpOperationInputMember): String = member.binding match
      case HttpInputMemberBinding.Header(headerName) => headerName
      case _ => member.name
    def clientRequestHeadersBlock(operation: HttpOperation): String =
      val headerMembers = clientHeaderMembers(operation)
      if headerMembers.isEmpty then
        "        headers: dict[str, str] | None = None"
      else
        val assignmentLines = headerMembers.map { member =>
          val headerName = clientHeaderBindingName(member)
          val paramName = snakeCase(member.name)
          if member.required then s"        headers[\"$headerName\"] = str($paramName)"
          else
            s"""        if $paramName is not None:
               |            headers["$headerName"] = str($paramName)""".stripMargin
        }
        ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
    def clientRequestJsonArgument(operation: HttpOperation): String = operation.bodyBinding match
      case HttpOperationBodyBinding.None => ""
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
      case HttpOperationBodyBinding.Members(members) if members.size == 1 =>
        val member = members.head
        if HttpSmithyTypeResolver.isStructureTypeName(member.typeName) then
          s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
        else
          s", json=${snakeCase(member.name)}"
      case HttpOperationBodyBinding.Members(members) =>
        val entries = members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")
        s", json={$entries}"
    def clientMethodParameters(operation: HttpOperation): List[String] =
      val routeParams = operation.inputMembers.filter(isRouteParameter).map { member =>
        s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
      }
      val bodyParams = operation.bodyBinding match
        case HttpOperationBodyBinding.Document(inputShape) =>
          List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
        case HttpOperationBodyBinding.Members(members) =>
          members.map { member =>
            s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
          }
        case _ => Nil
      routeParams ++ bodyParams
    def clientMethodReturnType(operation: HttpOperation): String =
      operationProtocolReturnType(operation)
    renderContext << """# Generated by smithplates HTTP codegen. Do not edit.

from __future__ import annotations

from enum import StrEnum


class """
    renderContext <<< stringEnum.name
    renderContext << """(StrEnum):
"""
    for (member <- stringEnum.members) {
      renderContext << """    """
      renderContext <<< member.name
      renderContext << """ = """
      renderContext <<< pythonStringLiteral(member.value)
      renderContext << """
"""
    }

  end render
end StringEnumTemplate
