package scalate.precompiled.python.src.http.server

import org.fusesource.scalate.RenderContext

import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model._
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView

@SuppressWarnings(Array("org.wartremover.warts.Any", "org.wartremover.warts.AsInstanceOf", "org.wartremover.warts.MutableDataStructures", "org.wartremover.warts.Null", "org.wartremover.warts.Var", "org.wartremover.warts.While"))
object $_scalate_$api_exception_handler_ssp {
  def $_scalate_$render(renderContext: RenderContext): Unit = {
    val context: RenderContext = renderContext.attribute("context")
    val ctx: HttpCodegenTemplateView = renderContext.attribute("ctx")

    def snakeCase(name: String): String =
      name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase

    def pythonTypeName(typeName: String): String =
      if (typeName.startsWith("List[")) {
        val inner = typeName.substring(5, typeName.length - 1)
        "list[" + pythonTypeName(inner) + "]"
      } else if (typeName.startsWith("Map[String, ")) {
        val inner = typeName.substring(12, typeName.length - 1)
        "dict[str, " + pythonTypeName(inner) + "]"
      } else {
        typeName match {
          case "String"                          => "str"
          case "Boolean"                         => "bool"
          case "Integer" | "Long" | "BigInteger" => "int"
          case "Float" | "Double"                => "float"
          case "BigDecimal"                      => "Decimal"
          case "Blob"                            => "bytes"
          case "Timestamp"                       => "datetime"
          case "Document"                        => "object"
          case "Unit"                            => "None"
          case other                             => other
        }
      }

    def pythonStringLiteral(value: String): String =
      "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n") + "\""

    def pythonMultilineStringLiteral(value: String): String = "\"\"\"" + value + "\"\"\""

    // Short single-line text becomes a plain literal, anything else a triple-quoted one
    def pythonOptionalStringLiteral(value: Option[String]): String = value match {
      case None                                                 => "None"
      case Some(text) if !text.contains('\n') && text.length <= 100 => pythonStringLiteral(text)
      case Some(text)                                           => pythonMultilineStringLiteral(text)
    }

    def operationMethodName(operationName: String): String = snakeCase(operationName)

    def apiModuleName(tag: String): String = tag + "_api"

    def protocolClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiServiceProtocol"

    def routerImportAlias(moduleName: String): String =
      moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "Router"

    def modelsPackageName(packageName: String): String = packageName + ".models"

    def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

    def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
      modelTypePackageName(ctx, typeName) + "." + snakeCase(typeName)

    def serviceErrorExceptionName(errorName: String): String = errorName + "ApiError"

    def serviceErrorHandlerName(errorName: String): String = "handle_" + snakeCase(errorName) + "_api_error"

    def serviceErrorRegistrationName(errorName: String): String = "on_" + snakeCase(errorName) + "_api_error"

    def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined

    def serviceErrorsNeedProblemImport(service: HttpService): Boolean = service.serviceErrors.exists(_.problemBinding.isDefined)

    def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
      binding.defaultDetail.map(value => pythonStringLiteral(value)).getOrElse("None")

    def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
      if (typeName == "Timestamp") {
        timestampFormat match {
          case Some(HttpTimestampFormat.EpochSeconds) => "float"
          case Some(HttpTimestampFormat.HttpDate)     => "str"
          case _                                      => "datetime"
        }
      } else {
        pythonTypeName(typeName)
      }

    def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String =
      if (required) httpMemberPythonType(typeName, timestampFormat)
      else httpMemberPythonType(typeName, timestampFormat) + " | None"

    def fastapiParameterBinding(member: HttpOperationInputMember): String = member.binding match {
      case _: HttpInputMemberBinding.PathLabel =>
        val pathAlias = if (snakeCase(member.name) == member.name) "" else ", alias=\"" + member.name + "\""
        if (member.required) "Path(..." + pathAlias + ")" else "Path(None" + pathAlias + ")"
      case HttpInputMemberBinding.Query(queryName) =>
        if (member.required) "Query(..., alias=\"" + queryName + "\")" else "Query(None, alias=\"" + queryName + "\")"
      case HttpInputMemberBinding.Header(headerName) =>
        if (member.required) "Header(..., alias=\"" + headerName + "\")" else "Header(None, alias=\"" + headerName + "\")"
      case _: HttpInputMemberBinding.Payload =>
        if (member.required) "Body(...)" else "Body(None)"
    }

    def isRouteParameter(member: HttpOperationInputMember): Boolean = member.binding match {
      case _: HttpInputMemberBinding.Payload => false
      case _                                 => true
    }

    def operationHasBody(operation: HttpOperation): Boolean = operation.bodyBinding match {
      case HttpOperationBodyBinding.None => false
      case _                             => true
    }

    def routeGroupHasBody(operations: List[HttpOperation]): Boolean = operations.exists(operation => operationHasBody(operation))

    def documentBodyInputShape(operation: HttpOperation) = operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Document => Some(binding.inputShape)
      case _                                          => None
    }

    def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] = operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Members => binding.members
      case _                                         => Nil
    }

    def documentBodyRequired(operation: HttpOperation): Boolean = operation.inputMembers.exists(_.required)

    def operationBodyModelNames(operation: HttpOperation): List[String] = operation.bodyBinding match {
      case binding: HttpOperationBodyBinding.Document => List(binding.inputShape.getName)
      case binding: HttpOperationBodyBinding.Members =>
        binding.members.filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName)).map(_.typeName).distinct
      case _ => Nil
    }

    def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      // "__empty__" marks a response variant without a body
      val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
      val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
        val referenced = HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
        val direct = if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
        referenced ++ direct
      }
      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }

    def bodyParameterBinding(required: Boolean): String = if (required) "Body(...)" else "Body(None)"

    def operationCallArgumentList(operation: HttpOperation): List[String] = {
      val routeArgs = operation.inputMembers
        .filter(member => isRouteParameter(member))
        .map(member => snakeCase(member.name) + "=" + snakeCase(member.name))
      val bodyArgs = operation.bodyBinding match {
        case binding: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(binding.inputShape.getName)
          List(paramName + "=" + paramName)
        case binding: HttpOperationBodyBinding.Members =>
          binding.members.map(member => snakeCase(member.name) + "=" + snakeCase(member.name))
        case _ => Nil
      }
      routeArgs ++ bodyArgs
    }

    def operationCallArguments(operation: HttpOperation): String = operationCallArgumentList(operation).mkString(", ")

    def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
      val args = operationCallArgumentList(operation)
      val target = "services." + apiModuleName(routeGroupTag) + "." + operationMethodName(operation.name)
      if (args.length <= 2) "await " + target + "(" + operationCallArguments(operation) + ")"
      else "await " + target + "(\n            " + args.mkString(",\n            ") + ",\n        )"
    }

    def responseTypeName(operation: HttpOperation): String = operation.responseBinding.successVariant match {
      case None                                                  => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant)                                         => variant.variantTypeName
    }

    def operationProtocolReturnType(operation: HttpOperation): String = {
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__").distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types
      if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
    }

    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => "'" + value + "'").getOrElse("None")

    def pythonTupleOfPairs(pairs: List[(String, String)]): String = pairs match {
      case Nil => "()"
      // A one-element Python tuple needs a trailing comma
      case (a, b) :: Nil => "((\"" + a + "\", \"" + b + "\"),)"
      case _ => pairs.map { case (left, right) => "(\"" + left + "\", \"" + right + "\")" }.mkString("(", ", ", ")")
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
      if (members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))) typeName + "Shape" else typeName

    def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) member.typeName + "Shape" else unionMemberPythonType(member)

    def clientClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiClient"

    def clientModuleName(tag: String): String = tag + "_client"

    def isPathLabelMember(member: HttpOperationInputMember): Boolean = member.binding.isInstanceOf[HttpInputMemberBinding.PathLabel]

    def isHeaderMember(member: HttpOperationInputMember): Boolean = member.binding.isInstanceOf[HttpInputMemberBinding.Header]

    def clientRequestUrlExpression(operation: HttpOperation): String = {
      val pathMembers = operation.inputMembers.filter(member => isPathLabelMember(member))
      val interpolatedUri = pathMembers.foldLeft(operation.uri) { case (uri, member) =>
        uri.replace("{" + member.name + "}", "{" + snakeCase(member.name) + "}")
      }
      "f\"{self._base_url}" + interpolatedUri + "\""
    }

    def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
      operation.inputMembers.filter(member => isHeaderMember(member))

    def clientHeaderBindingName(member: HttpOperationInputMember): String = member.binding match {
      case HttpInputMemberBinding.Header(headerName) => headerName
      case _                                         => member.name
    }

    def clientRequestHeadersBlock(operation: HttpOperation): String = {
      val headerMembers = clientHeaderMembers(operation)
      if (headerMembers.isEmpty) {
        "        headers: dict[str, str] | None = None"
      } else {
        val assignmentLines = headerMembers.map { member =>
          val headerName = clientHeaderBindingName(member)
          val paramName = snakeCase(member.name)
          if (member.required) "        headers[\"" + headerName + "\"] = str(" + paramName + ")"
          else ("        if " + paramName + " is not None:\n            |            headers[\"" + headerName + "\"] = str(" + paramName + ")").stripMargin
        }
        ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
      }
    }

    def clientRequestJsonArgument(operation: HttpOperation): String = operation.bodyBinding match {
      case HttpOperationBodyBinding.None => ""
      case binding: HttpOperationBodyBinding.Document =>
        val paramName = snakeCase(binding.inputShape.getName)
        ", json=" + paramName + ".model_dump(mode=\"json\", exclude_none=True)"
      case binding: HttpOperationBodyBinding.Members =>
        if (binding.members.size == 1) {
          val member = binding.members.head
          if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            ", json=" + snakeCase(member.name) + ".model_dump(mode=\"json\", exclude_none=True)"
          else
            ", json=" + snakeCase(member.name)
        } else {
          val entries = binding.members.map(member => "\"" + member.name + "\": " + snakeCase(member.name)).mkString(", ")
          ", json={" + entries + "}"
        }
    }

    def clientMethodParameters(operation: HttpOperation): List[String] = {
      val routeParams = operation.inputMembers
        .filter(member => isRouteParameter(member))
        .map(member => snakeCase(member.name) + ": " + httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required))
      val bodyParams = operation.bodyBinding match {
        case binding: HttpOperationBodyBinding.Document =>
          List(snakeCase(binding.inputShape.getName) + ": " + binding.inputShape.getName)
        case binding: HttpOperationBodyBinding.Members =>
          binding.members.map(member => snakeCase(member.name) + ": " + httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required))
        case _ => Nil
      }
      routeParams ++ bodyParams
    }

    def clientMethodReturnType(operation: HttpOperation): String = operationProtocolReturnType(operation)

    renderContext << "# Generated by smithplates HTTP codegen. Do not edit.\n\nfrom __future__ import annotations\n\nimport logging\nfrom typing import Protocol\n\nfrom fastapi import Request\nfrom fastapi.exceptions import RequestValidationError\nfrom fastapi.responses import JSONResponse\nfrom pydantic import BaseModel\n\nfrom "
    renderContext <<< (ctx.modelsPackageName)
    renderContext << ".problem import Problem\nfrom "
    renderContext <<< (ctx.packageName)
    renderContext << ".api_exceptions import NotImplementedApiError\n"
    for (error <- ctx.service.serviceErrors) {
      renderContext << "from "
      renderContext <<< (ctx.packageName)
      renderContext << ".api_exceptions import "
      renderContext <<< (serviceErrorExceptionName(error.name))
      renderContext << "\n"
    }
    renderContext << "\nLOGGER = logging.getLogger(__name__)\n\n\nclass FallbackApiExceptionHandler(Protocol):\n    async def handle_not_implemented(\n        self,\n        request: Request,\n        exc: NotImplementedApiError,\n    ) -> JSONResponse: ...\n"
    for (error <- ctx.service.serviceErrors) {
      renderContext << "\n    async def "
      renderContext <<< (serviceErrorHandlerName(error.name))
      renderContext << "(\n        self,\n        request: Request,\n        exc: "
      renderContext <<< (serviceErrorExceptionName(error.name))
      renderContext << ",\n    ) -> JSONResponse: ...\n"
    }
    renderContext << "\n    async def handle_validation_error(\n        self,\n        request: Request,\n        exc: RequestValidationError,\n    ) -> JSONResponse: ...\n\n    async def handle_unexpected(\n        self,\n        request: Request,\n        exc: Exception,\n    ) -> JSONResponse: ...\n\n\ndef problem_json_response(status_code: int, problem: Problem) -> JSONResponse:\n    content = problem.model_dump(mode=\"json\", exclude_none=True)\n    content.setdefault(\"status\", status_code)\n    return JSONResponse(\n        status_code=status_code,\n        content=content,\n        media_type=\"application/problem+json\",\n    )\n\n\ndef service_error_json_response(\n    status_code: int,\n    payload: BaseModel | None,\n) -> JSONResponse:\n    content = payload.model_dump(mode=\"json\", exclude_none=True) if payload is not None else {}\n    return JSONResponse(status_code=status_code, content=content)\n\n\nclass DefaultFallbackApiExceptionHandler:\n    async def handle_not_implemented(\n        self,\n        request: Request,\n        exc: NotImplementedApiError,\n    ) -> JSONResponse:\n        return problem_json_response(501, Problem(title=\"Not implemented\", status=501))\n"
    for (error <- ctx.service.serviceErrors) {
      renderContext << "\n    async def "
      renderContext <<< (serviceErrorHandlerName(error.name))
      renderContext << "(\n        self,\n        request: Request,\n        exc: "
      renderContext <<< (serviceErrorExceptionName(error.name))
      renderContext << ",\n    ) -> JSONResponse:\n"
      if (serviceErrorUsesProblem(error)) {
        renderContext << "        return problem_json_response("
        renderContext <<< (error.statusCode)
        renderContext << ", exc.to_problem("
        renderContext <<< (error.statusCode)
        renderContext << "))\n"
      } else {
        renderContext << "        return service_error_json_response("
        renderContext <<< (error.statusCode)
        renderContext << ", exc.payload)\n"
      }
    }
    renderContext << "\n    async def handle_validation_error(\n        self,\n        request: Request,\n        exc: RequestValidationError,\n    ) -> JSONResponse:\n        return problem_json_response(\n            422,\n            Problem(\n                title=\"Request validation failed\",\n                status=422,\n                detail=str(exc.errors()),\n            ),\n        )\n\n    async def handle_unexpected(\n        self,\n        request: Request,\n        exc: Exception,\n    ) -> JSONResponse:\n        LOGGER.error(\n            \"Unhandled error for %s %s\",\n            request.method,\n            request.url.path,\n            exc_info=exc,\n        )\n        return problem_json_response(\n            500,\n            Problem(\n                title=\"Internal Server Error\",\n                status=500,\n            ),\n        )\n"
  }
}
