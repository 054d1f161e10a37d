package scalate.precompiled.python.src.http.server.python.src.http.server

object ScalateOperationBindingsSsp {

  def render(renderContext: org.fusesource.scalate.RenderContext): Unit = {
    val context = renderContext.attribute[org.fusesource.scalate.RenderContext]("context")
    val ctx = renderContext.attribute[com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView]("ctx")

// Scala helpers
    def snakeCase(name: String): String = {
      name
        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
        .toLowerCase
    }
    def pythonTypeName(typeName: String): String = typeName match {
      case str if str.startsWith("List[") =>
        val inner = str.substring(5, str.length - 1)
        s"list[${pythonTypeName(inner)}]"
      case str if str.startsWith("Map[String, ") =>
        val inner = str.substring(12, str.length - 1)
        s"dict[str, ${pythonTypeName(inner)}]"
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
    def pythonStringLiteral(value: String): String =
      "\"" + value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n") + "\""
    def pythonMultilineStringLiteral(value: String): String = {
      s"\"\"\"$value\"\"\""
    }
    def pythonOptionalStringLiteral(value: Option[String]): String = value match {
      case None => "None"
      case Some(value) if !value.contains('\n') && value.length <= 100 => pythonStringLiteral(value)
      case Some(value) => pythonMultilineStringLiteral(value)
    }
    def operationMethodName(operationName: String): String = snakeCase(operationName)
    def apiModuleName(tag: String): String = s"${tag}_api"
    def protocolClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => segment.head.toUpper + segment.tail).mkString + "ApiServiceProtocol"
    def routerImportAlias(moduleName: String): String =
      moduleName.split("_").filter(_.nonEmpty).map(segment => segment.head.toUpper + segment.tail).mkString + "Router"
    def modelsPackageName(packageName: String): String = s"$packageName.models"
    def modelTypePackageName(ctx: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
    def modelTypeImportModule(ctx: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String =
      s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
    def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"
    def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"
    def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"
    def serviceErrorUsesProblem(error: com.jacoby6000.smithplates.http.model.HttpServiceError): Boolean = error.problemBinding.isDefined
    def serviceErrorsNeedProblemImport(service: com.jacoby6000.smithplates.http.model.HttpService): Boolean = service.serviceErrors.exists(_.problemBinding.isDefined)
    def problemBindingDefaultDetailLiteral(binding: com.jacoby6000.smithplates.http.model.HttpProblemBinding): String =
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
    def httpMemberPythonType(typeName: String, timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat]): String = typeName match {
      case "Timestamp" =>
        timestampFormat match {
          case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.EpochSeconds) => "float"
          case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.HttpDate) => "str"
          case _ => "datetime"
        }
      case other => pythonTypeName(other)
    }
    def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat], required: Boolean): String =
      if (required) httpMemberPythonType(typeName, timestampFormat) else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    def fastapiParameterBinding(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
      member.binding match {
        case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.PathLabel =>
          val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
          if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
        case com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Query(queryName) =>
          if (member.required) s"Query(..., alias=\"$queryName\")" else s"Query(None, alias=\"$queryName\")"
        case com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header(headerName) =>
          if (member.required) s"Header(..., alias=\"$headerName\")" else s"Header(None, alias=\"$headerName\")"
        case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Payload =>
          if (member.required) "Body(...)" else "Body(None)"
      }
    def isRouteParameter(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean = member.binding match {
      case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Payload => false
      case _ => true
    }
    def operationHasBody(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean = operation.bodyBinding match {
      case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => false
      case _ => true
    }
    def routeGroupHasBody(operations: List[com.jacoby6000.smithplates.http.model.HttpOperation]): Boolean =
      operations.exists(operationHasBody)
    def documentBodyInputShape(operation: com.jacoby6000.smithplates.http.model.HttpOperation) = operation.bodyBinding match {
      case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
      case _ => None
    }
    def bodyBindingMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] = operation.bodyBinding match {
      case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members(members) => members
      case _ => Nil
    }
    def documentBodyRequired(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
      operation.inputMembers.exists(_.required)
    def operationBodyModelNames(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = operation.bodyBinding match {
      case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document(inputShape) => List(inputShape.getName)
      case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members(members) =>
        members
          .filter(member => com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          .map(_.typeName)
          .distinct
      case _ => Nil
    }
    def operationImportedModelNames(operation: com.jacoby6000.smithplates.http.model.HttpOperation, service: com.jacoby6000.smithplates.http.model.HttpService): List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
      val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
        com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames) ++
          (if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
      }
      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }
    def bodyParameterBinding(required: Boolean): String =
      if (required) "Body(...)" else "Body(None)"
    def operationCallArgumentList(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
      val routeArgs = operation.inputMembers.filter(isRouteParameter).map(member => {
        val paramName = snakeCase(member.name)
        s"$paramName=$paramName"
      })
      val bodyArgs = operation.bodyBinding match {
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document(inputShape) =>
          val paramName = snakeCase(inputShape.getName)
          List(s"$paramName=$paramName")
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members(members) =>
          members.map(member => {
            val paramName = snakeCase(member.name)
            s"$paramName=$paramName"
          })
        case _ => Nil
      }
      routeArgs ++ bodyArgs
    }
    def operationCallArguments(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operationCallArgumentList(operation).mkString(", ")
    def operationServiceCallExpression(routeGroupTag: String, operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if (args.length <= 2) s"await $target(${operationCallArguments(operation)})"
      else {
        val argLines = args.mkString(",\n            ")
        s"await $target(\n            $argLines,\n        )"
      }
    }
    def responseTypeName(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant) => variant.variantTypeName
    }
    def operationProtocolReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(
        _.variantTypeName == "__empty__"
      )
      val types = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
        .distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types
      if (allTypes.isEmpty) "None"
      else allTypes.mkString(" | ")
    }
    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => s"'$value'").getOrElse("None")
    def pythonTupleOfPairs(pairs: List[(String, String)]): String = pairs match {
      case Nil => "()"
      case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
      case items =>
        val rendered = items.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString(", ")
        s"($rendered)"
    }
    def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
      pythonTupleOfPairs(headerBindings)
    def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
      pythonTupleOfPairs(staticHeaders)
    def structureMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpStructureMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionVariantTypeName(unionName: String, memberName: String): String =
      s"$unionName${memberName.capitalize}"
    def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
      memberNames
        .map(memberName => unionVariantTypeName(unionName, memberName))
        .mkString(" | ")
    def unionMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionMemberTypeNameCollidesWithVariant(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): Boolean =
      unionVariantTypeName(unionName, member.name) == member.typeName
    def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[com.jacoby6000.smithplates.http.model.HttpUnionMember]): String =
      if (members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape"
      else typeName
    def unionMemberAnnotatedTypeName(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
      else unionMemberPythonType(member)
    def clientClassName(tag: String): String = {
      val prefix = tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => segment.head.toUpper + segment.tail).mkString
      s"${prefix}ApiClient"
    }
    def clientModuleName(tag: String): String = s"${tag}_client"
    def isPathLabelMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.PathLabel => true
        case _ => false
      }
    def isHeaderMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header => true
        case _ => false
      }
    def clientRequestUrlExpression(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val pathMembers = operation.inputMembers.filter(isPathLabelMember)
      var interpolatedUri = operation.uri
      pathMembers.foreach(member => {
        interpolatedUri = interpolatedUri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      })
      s"f\"{self._base_url}$interpolatedUri\""
    }

    def clientHeaderMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
      operation.inputMembers.filter(isHeaderMember)
    def clientHeaderBindingName(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
      member.binding match {
        case com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header(headerName) => headerName
        case _ => member.name
      }
    def clientRequestHeadersBlock(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val headerMembers = clientHeaderMembers(operation)
      if (headerMembers.isEmpty) {
        "        headers: dict[str, str] | None = None"
      } else {
        val assignmentLines = headerMembers.map(member => {
          val headerName = clientHeaderBindingName(member)
          val paramName = snakeCase(member.name)
          if (member.required) s"        headers[\"$headerName\"] = str($paramName)"
          else
            s"""        if $paramName is not None:
               |            headers["$headerName"] = str($paramName)""".stripMargin
        })
        (List("        headers: dict[str, str] = {}") ++ assignmentLines).mkString("\n")
      }
    }
    def clientRequestJsonArgument(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operation.bodyBinding match {
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => ""
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document(inputShape) =>
          val paramName = snakeCase(inputShape.getName)
          s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members(members) =>
          if (members.size == 1) {
            val member = members.head
            val paramName = snakeCase(member.name)
            if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
              s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
            else
              s", json=$paramName"
          } else {
            val entries = members.map(member => {
              val paramName = snakeCase(member.name)
              s"\"${member.name}\": $paramName"
            }).mkString(", ")
            s", json={$entries}"
          }
      }
    def clientMethodParameters(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
      val routeParams = operation.inputMembers.filter(isRouteParameter).map(member => {
        val paramName = snakeCase(member.name)
        s"$paramName: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
      })
      val bodyParams = operation.bodyBinding match {
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document(inputShape) =>
          List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members(members) =>
          members.map(member => {
            val paramName = snakeCase(member.name)
            s"$paramName: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
          })
        case _ => Nil
      }
      routeParams ++ bodyParams
    }
    def clientMethodReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operationProtocolReturnType(operation)

    renderContext << "# Generated by smithplates HTTP codegen. Do not edit.\n\nfrom __future__ import annotations\n\nfrom dataclasses import dataclass\n\nfrom pydantic import BaseModel\n\n\n@dataclass(frozen=True)\nclass ResponseVariantBinding:\n    status_code: int\n    media_type: str | None\n    header_bindings: tuple[tuple[str, str], ...]\n    static_headers: tuple[tuple[str, str], ...]\n\n\n@dataclass(frozen=True)\nclass OperationHttpBinding:\n    variants_by_type_name: dict[str, ResponseVariantBinding]\n\n    def variant_for(self, response: BaseModel | None) -> ResponseVariantBinding:\n        if response is None:\n            binding = self.variants_by_type_name.get(\n                \"__empty__\",\n            )\n            if binding is None:\n                msg = \"Service returned None but operation has no empty-response binding\"\n                raise TypeError(msg)\n            return binding\n        type_name = type(response).__name__\n        binding = self.variants_by_type_name.get(type_name)\n        if binding is None:\n            msg = f\"No HTTP binding registered for response type {type_name!r}\"\n            raise KeyError(msg)\n        return binding\n\n\nOPERATION_HTTP_BINDINGS: dict[str, OperationHttpBinding] = {\n"
    for (operation <- ctx.service.routeGroups.flatMap(_.operations)) {
      renderContext << "    \""; renderContext <<< (operationMethodName(operation.name))
      renderContext << "\": OperationHttpBinding(\n        variants_by_type_name={\n"
      for (variant <- operation.responseBinding.allVariants) {
        renderContext << "            \""; renderContext <<< (variant.variantTypeName)
        renderContext << "\": ResponseVariantBinding(\n                status_code="; renderContext <<< (variant.statusCode)
        renderContext << ",\n                media_type="; renderContext <<< (responseVariantMediaType(variant.mediaType))
        renderContext << ",\n                header_bindings="; renderContext <<< (responseVariantHeaderBindings(variant.headerBindings))
        renderContext << ",\n                static_headers="; renderContext <<< (responseVariantStaticHeaders(variant.staticHeaders))
        renderContext << ",\n            ),\n"
      }
      renderContext << "        },\n    ),\n"
      // Also register the operation under its original name when it differs from the snake_case key
      if (operationMethodName(operation.name) != operation.name) {
        renderContext << "    \""; renderContext <<< (operation.name)
        renderContext << "\": OperationHttpBinding(\n        variants_by_type_name={\n"
        for (variant <- operation.responseBinding.allVariants) {
          renderContext << "            \""; renderContext <<< (variant.variantTypeName)
          renderContext << "\": ResponseVariantBinding(\n                status_code="; renderContext <<< (variant.statusCode)
          renderContext << ",\n                media_type="; renderContext <<< (responseVariantMediaType(variant.mediaType))
          renderContext << ",\n                header_bindings="; renderContext <<< (responseVariantHeaderBindings(variant.headerBindings))
          renderContext << ",\n                static_headers="; renderContext <<< (responseVariantStaticHeaders(variant.staticHeaders))
          renderContext << ",\n            ),\n"
        }
        renderContext << "        },\n    ),\n"
      }
    }
    renderContext << "}\n"
  }
}
