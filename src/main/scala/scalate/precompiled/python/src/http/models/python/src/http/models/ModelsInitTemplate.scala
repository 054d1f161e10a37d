package scalate.precompiled.python.src.http.models.python.src.http.models

import org.fusesource.scalate._
object ModelsInitTemplate {
import com.jacoby6000.smithplates.http.HttpModelTypeNames
  private def snakeCase(name: String): String =
    name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase

  private def pythonTypeName(typeName: String): String = {
    if (typeName.startsWith("List[")) {
      val inner = typeName.substring(5, typeName.length - 1)
      s"list[${pythonTypeName(inner)}]"
    } else if (typeName.startsWith("Map[String, ")) {
      val inner = typeName.substring(12, typeName.length - 1)
      s"dict[str, ${pythonTypeName(inner)}]"
    } else {
      typeName match {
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
    }
  }

  private def pythonStringLiteral(value: String): String = "\"" + value
    .replace("\\", "\\\\")
    .replace("\"", "\\\"")
    .replace("\r\n", "\\n")
    .replace("\n", "\\n")
    .replace("\r", "\\n") + "\""

  private def pythonMultilineStringLiteral(value: String): String = "\"\"\"" + value + "\"\"\""

  private def pythonOptionalStringLiteral(value: Option[String]): String = value match {
    case None => "None"
    case Some(text) if text.contains('\n') || text.length > 100 => pythonMultilineStringLiteral(text)
    case Some(text) => pythonStringLiteral(text)
  }

  private def operationMethodName(operationName: String): String = snakeCase(operationName)

  private def apiModuleName(tag: String): String = s"${tag}_api"

  private def protocolClassName(tag: String): String = {
    val segments = tag.split("[_\\-]+").filter(_.nonEmpty)
    segments.map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiServiceProtocol"
  }

  private def routerImportAlias(moduleName: String): String = {
    val segments = moduleName.split("_").filter(_.nonEmpty)
    segments.map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "Router"
  }

  private def modelsPackageName(packageName: String): String = s"$packageName.models"

  private def modelTypePackageName(ctx: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String = {
    ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
  }

  private def modelTypeImportModule(ctx: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String = {
    s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
  }

  private def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"

  private def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"

  private def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"

  private def serviceErrorUsesProblem(error: com.jacoby6000.smithplates.http.model.HttpServiceError): Boolean = error.problemBinding.isDefined

  private def serviceErrorsNeedProblemImport(service: com.jacoby6000.smithplates.http.model.HttpService): Boolean =
    service.serviceErrors.exists(_.problemBinding.isDefined)

  private def problemBindingDefaultDetailLiteral(binding: com.jacoby6000.smithplates.http.model.HttpProblemBinding): String =
    binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

  private def httpMemberPythonType(typeName: String, timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat]): String =
    if (typeName == "Timestamp") {
      timestampFormat match {
        case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.EpochSeconds) => "float"
        case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.HttpDate) => "str"
        case _ => "datetime"
      }
    } else {
      pythonTypeName(typeName)
    }

  private def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat], required: Boolean): String =
    if (required) httpMemberPythonType(typeName, timestampFormat) else s"${httpMemberPythonType(typeName, timestampFormat)} | None"

  private def fastapiParameterBinding(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String = {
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
  }

  private def isRouteParameter(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
    member.binding match {
      case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Payload => false
      case _ => true
    }

  private def operationHasBody(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean = operation.bodyBinding match {
    case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => false
    case _ => true
  }

  private def routeGroupHasBody(operations: List[com.jacoby6000.smithplates.http.model.HttpOperation]): Boolean =
    operations.exists(operationHasBody)

  private def documentBodyInputShape(operation: com.jacoby6000.smithplates.http.model.HttpOperation) = operation.bodyBinding match {
    case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document => Some(binding.inputShape)
    case _ => None
  }

  private def bodyBindingMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
    operation.bodyBinding match {
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members => binding.members
      case _ => Nil
    }

  private def documentBodyRequired(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
    operation.inputMembers.exists(_.required)

  private def operationBodyModelNames(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] =
    operation.bodyBinding match {
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
        List(binding.inputShape.getName())
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
        binding.members
          .filter(member => com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          .map(_.typeName)
          .distinct
      case _ => Nil
    }

  private def operationImportedModelNames(operation: com.jacoby6000.smithplates.http.model.HttpOperation, service: com.jacoby6000.smithplates.http.model.HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
    val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
      val referenced = HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
      val direct =
        if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          List(member.typeName)
        else Nil
      referenced ++ direct
    }
    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }

  private def bodyParameterBinding(required: Boolean): String =
    if (required) "Body(...)" else "Body(None)"

  private def operationCallArgumentList(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
    val routeArgs = operation.inputMembers
      .filter(isRouteParameter)
      .map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")

    val bodyArgs = operation.bodyBinding match {
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(binding.inputShape.getName())
        List(s"$paramName=$paramName")
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
        binding.members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ => Nil
    }

    routeArgs ++ bodyArgs
  }

  private def operationCallArguments(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
    operationCallArgumentList(operation).mkString(", ")

  private def operationServiceCallExpression(routeGroupTag: String, operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
    if (args.length <= 2) {
      s"await $target(${operationCallArguments(operation)})"
    } else {
      s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
    }
  }

  private def responseTypeName(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant) => variant.variantTypeName
    }

  private def operationProtocolReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
    val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
    val types =
      operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
        .distinct
    val allTypes = if (hasEmptySuccess) types :+ "None" else types
    if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
  }

  private def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")

  private def pythonTupleOfPairs(pairs: List[(String, String)]): String = pairs match {
    case Nil => "()"
    case single :: Nil => s"((\"${single._1}\", \"${single._2}\"),)"
    case many => many.map { case (key, value) => s"(\"$key\", \"$value\")" }.mkString("(", ", ", ")")
  }

  private def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
    pythonTupleOfPairs(headerBindings)

  private def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
    pythonTupleOfPairs(staticHeaders)

  private def structureMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  private def unionVariantTypeName(unionName: String, memberName: String): String =
    s"$unionName${memberName.capitalize}"

  private def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
    memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")

  private def unionMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  private def unionMemberTypeNameCollidesWithVariant(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName

  private def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[com.jacoby6000.smithplates.http.model.HttpUnionMember]): String =
    if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape" else typeName

  private def unionMemberAnnotatedTypeName(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
    if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape" else unionMemberPythonType(member)

  private def clientClassName(tag: String): String = {
    val segments = tag.split("[_\\-]+").filter(_.nonEmpty)
    segments.map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiClient"
  }

  private def clientModuleName(tag: String): String = s"${tag}_client"

  private def isPathLabelMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
    member.binding match {
      case com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.PathLabel(_) => true
      case _ => false
    }

  private def isHeaderMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
    member.binding match {
      case com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header(_) => true
      case _ => false
    }

  private def clientRequestUrlExpression(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
      uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
    }
    "f\"{self._base_url}" + interpolatedUri + "\""
  }

  private def clientHeaderMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation) =
    operation.inputMembers.filter(isHeaderMember)

  private def clientHeaderBindingName(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
    member.binding match {
      case com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header(headerName) => headerName
      case _ => member.name
    }

  private def clientRequestHeadersBlock(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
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

  private def clientRequestJsonArgument(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
    operation.bodyBinding match {
      case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => ""
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(binding.inputShape.getName())
        s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
        if (binding.members.size == 1) {
          val member = binding.members.head
          if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
          else
            s", json=${snakeCase(member.name)}"
        } else {
          val entries = binding.members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")
          s", json={$entries}"
        }
    }

  private def clientMethodParameters(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
    val routeParams = operation.inputMembers
      .filter(isRouteParameter)
      .map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")

    val bodyParams = operation.bodyBinding match {
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
        List(s"${snakeCase(binding.inputShape.getName())}: ${binding.inputShape.getName()}")
      case binding: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
        binding.members.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      case _ => Nil
    }

    routeParams ++ bodyParams
  }

  private def clientMethodReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
    operationProtocolReturnType(operation)

    /** The template code */
  def render(renderContext: RenderContext): Unit = {
    val context = renderContext.attribute[RenderContext]("context")
    renderContext << "# Generated by smithplates HTTP codegen. Do not edit.\n"
  }
}
