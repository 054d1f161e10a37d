package scalate.precompiled.python.src.http.server

import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.{HttpInputMemberBinding, HttpOperation, HttpOperationBodyBinding, HttpOperationInputMember, HttpProblemBinding, HttpService, HttpServiceError, HttpStructureMember, HttpTimestampFormat, HttpUnionMember}
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView

object _scalate_operation_bindings_ssp {
  def render(renderContext: _root_.org.fusesource.scalate.RenderContext): Unit = {
    val context = renderContext.attribute[_root_.org.fusesource.scalate.RenderContext]("context")
    val ctx = renderContext.attribute[com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView]("ctx")
    def snakeCase(name: String): String = {
      name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
        .toLowerCase
    }
    def pythonTypeName(typeName: String): String = {
      if (typeName.startsWith("List[")) {
        val inner = typeName.substring(5, typeName.length - 1)
        s"list[${pythonTypeName(inner)}]"
      } else if (typeName.startsWith("Map[String, ")) {
        val inner = typeName.substring(12, typeName.length - 1)
        s"dict[str, ${pythonTypeName(inner)}]"
      } else typeName match {
      case "String" => "str"
      case "Integer" => "int"
      case "Long" => "int"
      case "BigInteger" => "int"
      case "Float" => "float"
      case "Double" => "float"
      case "BigDecimal" => "Decimal"
      case "Boolean" => "bool"
      case "Blob" => "bytes"
      case "Timestamp" => "datetime"
      case "Document" => "object"
      case "Unit" => "None"
      case other => other
      }
    }
    def pythonStringLiteral(value: String): String = {
      val escaped = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n")
      s"\"$escaped\""
    }

    def pythonMultilineStringLiteral(value: String): String = {
      "\"\"\"" + value + "\"\"\""
    }

    def pythonOptionalStringLiteral(value: Option[String]): String = {
      value match {
        case None => "None"
        case Some(s) =>
          if (s.contains('\n') || s.length > 100) pythonMultilineStringLiteral(s)
          else pythonStringLiteral(s)
      }
    }

    def operationMethodName(operationName: String): String = snakeCase(operationName)
        def apiModuleName(tag: String): String = s"${tag}_api"
        def protocolClassName(tag: String): String = {
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => segment.head.toUpper + segment.tail).mkString + "ApiServiceProtocol"
    }
        def routerImportAlias(moduleName: String): String = {
      moduleName.split("_").filter(_.nonEmpty).map(segment => segment.head.toUpper + segment.tail).mkString + "Router"
    }
        def modelsPackageName(packageName: String): String = s"$packageName.models"
        def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String = {
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
    }
        def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String = {
      s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
    }
        def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"
        def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"
        def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"
        def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined
        def serviceErrorsNeedProblemImport(service: HttpService): Boolean = service.serviceErrors.exists(_.problemBinding.isDefined)
        def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String = {
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
    }
        def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String = {
      if (typeName == "Timestamp") {
        timestampFormat match {
          case Some(HttpTimestampFormat.EpochSeconds) => "float"
          case Some(HttpTimestampFormat.HttpDate) => "str"
          case _ => "datetime"
        }
      } else {
        pythonTypeName(typeName)
      }
    }
        def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String = {
      if (required) httpMemberPythonType(typeName, timestampFormat)
      else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    }
        def fastapiParameterBinding(member: HttpOperationInputMember): String = {
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel =>
          val pathAlias = if (snakeCase(member.name) != member.name) s", alias=\"${member.name}\"" else ""
          if (member.required) s"Path(...$pathAlias)"
          else s"Path(None$pathAlias)"
        case HttpInputMemberBinding.Query(queryName) =>
          if (member.required) s"""Query(..., alias="$queryName")"""
          else s"""Query(None, alias="$queryName")"""
        case HttpInputMemberBinding.Header(headerName) =>
          if (member.required) s"""Header(..., alias="$headerName")"""
          else s"""Header(None, alias="$headerName")"""
        case _: HttpInputMemberBinding.Payload =>
          if (member.required) "Body(...)"
          else "Body(None)"
      }
    }
        def isRouteParameter(member: HttpOperationInputMember): Boolean = member.binding match {
      case _: HttpInputMemberBinding.Payload => false
      case _ => true
    }
        def operationHasBody(operation: HttpOperation): Boolean = operation.bodyBinding != HttpOperationBodyBinding.None
        def routeGroupHasBody(operations: List[HttpOperation]): Boolean = operations.exists(operationHasBody)
        def documentBodyInputShape(operation: HttpOperation) = operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Document => Some(binding.inputShape)
      case _ => None
    }
        def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] = operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Members => binding.members
      case _ => Nil
    }
        def documentBodyRequired(operation: HttpOperation): Boolean = operation.inputMembers.exists(_.required)
        def operationBodyModelNames(operation: HttpOperation): List[String] = operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Document =>
        List(binding.inputShape.getName())
      case binding: HttpOperationBodyBinding.Members =>
        binding.members
          .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          .map(_.typeName)
          .distinct
      case _ =>
        Nil
    }
        def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
      val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
        val referenced = HttpModelTypeNames.referencedModelTypeNames(
          member.typeName,
          structureNames,
          unionNames,
          enumNames,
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
        case binding: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(binding.inputShape.getName())
          List(s"$paramName=$paramName")
        case binding: HttpOperationBodyBinding.Members =>
          binding.members.map { member =>
            s"${snakeCase(member.name)}=${snakeCase(member.name)}"
          }
        case _ => Nil
      }
      routeArgs ++ bodyArgs
    }
        def operationCallArguments(operation: HttpOperation): String = operationCallArgumentList(operation).mkString(", ")
        def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if (args.length <= 2) {
        s"await ${target}(${operationCallArguments(operation)})"
      } else {
        s"await ${target}(\n            ${args.mkString(",\n            ")},\n        )"
      }
    }
        def responseTypeName(operation: HttpOperation): String = {
      operation.responseBinding.successVariant match {
        case None => "None"
        case Some(variant) => variant.variantTypeName match {
          case "__empty__" => "None"
          case other => other
        }
      }
    }
        def operationProtocolReturnType(operation: HttpOperation): String = {
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
        .distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types
      if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
    }
        def responseVariantMediaType(mediaType: Option[String]): String = mediaType.map(value => s"'$value'").getOrElse("None")
        // A one-element Python tuple needs a trailing comma.
        def pythonTupleOfPairs(pairs: List[(String, String)]): String = pairs match {
      case Nil => "()"
      case (a, b) :: Nil => s"""(("$a", "$b"),)"""
      case _ =>
        pairs
          .map { case (left, right) => s"""("$left", "$right")""" }
          .mkString("(", ", ", ")")
    }
        def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String = pythonTupleOfPairs(headerBindings)
        def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String = pythonTupleOfPairs(staticHeaders)
        def structureMemberPythonType(member: HttpStructureMember): String = httpMemberPythonType(member.typeName, member.timestampFormat)
        def unionVariantTypeName(unionName: String, memberName: String): String = s"$unionName${memberName.capitalize}"
        def unionTypeAlias(unionName: String, memberNames: Seq[String]): String = {
      memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")
    }
        def unionMemberPythonType(member: HttpUnionMember): String = httpMemberPythonType(member.typeName, member.timestampFormat)
        def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean = {
      unionVariantTypeName(unionName, member.name) == member.typeName
    }
        def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String = {
      if (members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape" else typeName
    }
        def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String = {
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape" else unionMemberPythonType(member)
    }
        def clientClassName(tag: String): String = {
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => segment.head.toUpper + segment.tail).mkString + "ApiClient"
    }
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
      val pathMembers = operation.inputMembers.filter(isPathLabelMember)
      val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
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
            s"""        if $paramName is not None:\n            |            headers["$headerName"] = str($paramName)""".stripMargin
          }
        }
        (("        headers: dict[str, str] = {}") +: assignmentLines).mkString("\n")
      }
    }
        def clientRequestJsonArgument(operation: HttpOperation): String = operation.bodyBinding match {
      case HttpOperationBodyBinding.None =>
        ""
      case binding: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(binding.inputShape.getName())
        s""", json=$paramName.model_dump(mode="json", exclude_none=True)"""
      case binding: HttpOperationBodyBinding.Members if binding.members.size == 1 =>
        val member = binding.members.head
        if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) s""", json=${snakeCase(member.name)}.model_dump(mode="json", exclude_none=True)"""
        else s", json=${snakeCase(member.name)}"
      case binding: HttpOperationBodyBinding.Members =>
        val entries = binding.members.map(member => s""""${member.name}": ${snakeCase(member.name)}""").mkString(", ")
        s", json={$entries}"
    }
        def clientMethodParameters(operation: HttpOperation): List[String] = {
      val routeParams = operation.inputMembers
        .filter(isRouteParameter)
        .map { member =>
          val paramName = snakeCase(member.name)
          s"$paramName: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
        }
      val bodyParams = operation.bodyBinding match {
        case binding: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(binding.inputShape.getName())
          List(s"$paramName: ${binding.inputShape.getName()}")
        case binding: HttpOperationBodyBinding.Members =>
          binding.members.map { member =>
            val paramName = snakeCase(member.name)
            s"$paramName: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
          }
        case _ =>
          Nil
      }
      routeParams ++ bodyParams
    }
        def clientMethodReturnType(operation: HttpOperation): String = operationProtocolReturnType(operation)
    renderContext << "# Generated by smithplates HTTP codegen. Do not edit.\n\nfrom __future__ import annotations\n\nfrom dataclasses import dataclass\n\nfrom pydantic import BaseModel\n\n\n@dataclass(frozen=True)\nclass ResponseVariantBinding:\n    status_code: int\n    media_type: str | None\n    header_bindings: tuple[tuple[str, str], ...]\n    static_headers: tuple[tuple[str, str], ...]\n\n\n@dataclass(frozen=True)\nclass OperationHttpBinding:\n    variants_by_type_name: dict[str, ResponseVariantBinding]\n\n    def variant_for(self, response: BaseModel | None) -> ResponseVariantBinding:\n        if response is None:\n            binding = self.variants_by_type_name.get(\n                \"__empty__\",\n            )\n            if binding is None:\n                msg = \"Service returned None but operation has no empty-response binding\"\n                raise TypeError(msg)\n            return binding\n        type_name = type(response).__name__\n        binding = self.variants_by_type_name.get(type_name)\n        if binding is None:\n            msg = f\"No HTTP binding registered for response type {type_name!r}\"\n            raise KeyError(msg)\n        return binding\n\n\n"
    renderContext << "OPERATION_HTTP_BINDINGS: dict[str, OperationHttpBinding] = {\n"
    for (routeGroup <- ctx.service.routeGroups; op <- routeGroup.operations) {
      renderContext << "    \""
      renderContext <<< (operationMethodName(op.name))
      renderContext << "\": OperationHttpBinding(\n        variants_by_type_name={\n"
      for (variant <- op.responseBinding.allVariants) {
        renderContext << "            \""
        renderContext <<< (variant.variantTypeName)
        renderContext << "\": ResponseVariantBinding(\n                status_code="
        renderContext <<< (variant.statusCode)
        renderContext << ",\n                media_type="
        renderContext <<< (responseVariantMediaType(variant.mediaType))
        renderContext << ",\n                header_bindings="
        renderContext <<< (responseVariantHeaderBindings(variant.headerBindings))
        renderContext << ",\n                static_headers="
        renderContext <<< (responseVariantStaticHeaders(variant.staticHeaders))
        renderContext << ",\n            ),\n"
      }
      renderContext << "        },\n    ),\n"
      // Also register the binding under the original operation name when it differs.
      if (operationMethodName(op.name) != op.name) {
      renderContext << "    \""
      renderContext <<< (op.name)
      renderContext << "\": OperationHttpBinding(\n        variants_by_type_name={\n"
      for (variant <- op.responseBinding.allVariants) {
        renderContext << "            \""
        renderContext <<< (variant.variantTypeName)
        renderContext << "\": ResponseVariantBinding(\n                status_code="
        renderContext <<< (variant.statusCode)
        renderContext << ",\n                media_type="
        renderContext <<< (responseVariantMediaType(variant.mediaType))
        renderContext << ",\n                header_bindings="
        renderContext <<< (responseVariantHeaderBindings(variant.headerBindings))
        renderContext << ",\n                static_headers="
        renderContext <<< (responseVariantStaticHeaders(variant.staticHeaders))
        renderContext << ",\n            ),\n"
      }
      renderContext << "        },\n    ),\n"
      }
    }
    renderContext << "}\n"
  }
}
