package scalate.precompiled.python.src.http.server.python.src.http.server

import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.*
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import org.fusesource.scalate.RenderContext

/** Template that generates FastAPI app wiring for a Smithy HTTP service. Produces module-level
  * functions that configure exception handlers, request validation, service state, and router
  * inclusion.
  */
object AppFactorySsp {
  def render(renderContext: RenderContext): Unit = {
    val context = renderContext.attribute[RenderContext]("context");
    val ctx = renderContext.attribute[HttpCodegenTemplateView]("ctx");
    import ctx.*;
    def snakeCase(name: String): String =
      name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase
    def pythonTypeName(typeName: String): String = typeName match {
      case t if t.startsWith("List[") =>
        val inner = t.substring(5, t.length - 1)
        s"list[${pythonTypeName(inner)}]"
      case t if t.startsWith("Map[String, ") =>
        val inner = t.substring("Map[String, ".length, t.length - 1)
        s"dict[str, ${pythonTypeName(inner)}]"
      case "String"     => "str"
      case "Integer"    => "int"
      case "Float"      => "float"
      case "Double"     => "float"
      case "Boolean"    => "bool"
      case "Timestamp"  => "datetime"
      case "Blob"       => "bytes"
      case "Document"   => "object"
      case "Unit"       => "None"
      case "Long"       => "int"
      case "BigInteger" => "int"
      case "BigDecimal" => "Decimal"
      case other        => other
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
    def pythonMultilineStringLiteral(value: String): String =
      s"\"\"\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"\"\""
    def pythonOptionalStringLiteral(value: Option[String]): String =
      value match {
        case None => "None"
        case Some(str) if str.contains('\n') || str.length > 100 => pythonMultilineStringLiteral(str)
        case Some(str) => pythonStringLiteral(str)
      }
    def operationMethodName(operationName: String): String = snakeCase(operationName)
    def apiModuleName(tag: String): String = s"${tag}_api"
    def protocolClassName(tag: String): String =
      s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}ApiServiceProtocol"
    def routerImportAlias(moduleName: String): String =
      s"${moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}Router"
    def modelsPackageName(packageName: String): String = s"$packageName.models"
    def modelTypePackageName(typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
    def modelTypeImportModule(typeName: String): String =
      s"${modelTypePackageName(typeName)}.${snakeCase(typeName)}"
    def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"
    def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"
    def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"
    def serviceErrorUsesProblem(error: HttpServiceError): Boolean = error.problemBinding.isDefined
    def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
      service.serviceErrors.exists(_.problemBinding.isDefined)
    def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
    def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
      typeName match {
        case "Timestamp" =>
          timestampFormat match {
            case Some(HttpTimestampFormat.EpochSeconds) => "float"
            case Some(HttpTimestampFormat.HttpDate)     => "str"
            case _                                      => "datetime"
          }
        case other => pythonTypeName(other)
      }
    def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[HttpTimestampFormat], required: Boolean): String =
      if (required) httpMemberPythonType(typeName, timestampFormat)
      else s"${httpMemberPythonType(typeName, timestampFormat)} | None"
    def fastapiParameterBinding(member: HttpOperationInputMember): String =
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel =>
          val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
          if (member.required) s"Path(...$pathAlias)"
          else s"Path(None$pathAlias)"
        case HttpInputMemberBinding.Query(queryName) =>
          if (member.required) s"Query(..., alias=\"$queryName\")"
          else s"Query(None, alias=\"$queryName\")"
        case HttpInputMemberBinding.Header(headerName) =>
          if (member.required) s"Header(..., alias=\"$headerName\")"
          else s"Header(None, alias=\"$headerName\")"
        case _: HttpInputMemberBinding.Payload =>
          if (member.required) "Body(...)"
          else "Body(None)"
      }
    /** Returns true when the member should become a FastAPI route parameter (not a body field). */
    def isRouteParameter(member: HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.Payload => false
        case _                                 => true
      }
    def operationHasBody(operation: HttpOperation): Boolean =
      operation.bodyBinding != HttpOperationBodyBinding.None
    def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
      operations.exists(operationHasBody)
    def documentBodyInputShape(operation: HttpOperation) =
      operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document => Some(document.inputShape)
        case _                                           => None
      }
    def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
      operation.bodyBinding match {
        case membersBinding: HttpOperationBodyBinding.Members => membersBinding.members
        case _                                                => Nil
      }
    def documentBodyRequired(operation: HttpOperation): Boolean =
      operation.inputMembers.exists(_.required)
    def operationBodyModelNames(operation: HttpOperation): List[String] =
      operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document => List(document.inputShape.getName)
        case membersBinding: HttpOperationBodyBinding.Members =>
          membersBinding.members.filter(m => HttpSmithyTypeResolver.isStructureTypeName(m.typeName)).map(_.typeName).distinct
        case _ => Nil
      }
    def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
      val serviceStructureNames = service.structures.map(_.name).toSet
      val serviceUnionNames     = service.unions.map(_.name).toSet
      val serviceEnumNames      = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes          = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
      val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
        com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames(
          member.typeName,
          serviceStructureNames,
          serviceUnionNames,
          serviceEnumNames
        ) ++ (if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
      }
      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }
    def bodyParameterBinding(required: Boolean): String =
      if (required) "Body(...)"
      else "Body(None)"
    def operationCallArgumentList(operation: HttpOperation): List[String] = {
      val routeArgs = operation.inputMembers.filter(isRouteParameter).map { member =>
        val paramName = snakeCase(member.name)
        s"$paramName=$paramName"
      }
      val bodyArgs = operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(document.inputShape.getName)
          List(s"$paramName=$paramName")
        case membersBinding: HttpOperationBodyBinding.Members =>
          membersBinding.members.map { member =>
            val paramName = snakeCase(member.name)
            s"$paramName=$paramName"
          }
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
      if (args.length <= 2) {
        s"await $target(${operationCallArguments(operation)})"
      } else {
        s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
      }
    }
    def responseTypeName(operation: HttpOperation): String =
      operation.responseBinding.successVariant match {
        case None          => "None"
        case Some(variant) =>
          if (variant.variantTypeName == "__empty__") "None" else variant.variantTypeName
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
    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType match {
        case None        => "None"
        case Some(value) => s"'$value'"
      }
    def pythonTupleOfPairs(pairs: List[(String, String)]): String =
      pairs match {
        case Nil                  => "()"
        case head :: Nil          => s"((\"${head._1}\", \"${head._2}\"),)"
        case values               =>
          val rendered = values.map {
            case (left, right) => s"(\"$left\", \"$right\")"
          }
          rendered.mkString("(", ", ", ")")
      }
    def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
      pythonTupleOfPairs(headerBindings)
    def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
      pythonTupleOfPairs(staticHeaders)
    def structureMemberPythonType(member: HttpStructureMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionVariantTypeName(unionName: String, memberName: String): String =
      s"$unionName${memberName.capitalize}"
    def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
      memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")
    def unionMemberPythonType(member: HttpUnionMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)
    def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
      unionVariantTypeName(unionName, member.name) == member.typeName
    def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
      if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape"
      else typeName
    def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
      else unionMemberPythonType(member)
    def clientClassName(tag: String): String =
      s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString}ApiClient"
    def clientModuleName(tag: String): String = s"${tag}_client"
    def isPathLabelMember(member: HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel => true
        case _                                   => false
      }
    def isHeaderMember(member: HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.Header => true
        case _                                => false
      }
    def clientRequestUrlExpression(operation: HttpOperation): String = {
      val interpolatedUri = operation.inputMembers.filter(isPathLabelMember).foldLeft(operation.uri) {
        case (uri, member) =>
          uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      }
      s"f\"{self._base_url}$interpolatedUri\""
    }
    def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
      operation.inputMembers.filter(isHeaderMember)
    def clientHeaderBindingName(member: HttpOperationInputMember): String =
      member.binding match {
        case HttpInputMemberBinding.Header(headerName) => headerName
        case _                                         => member.name
      }
    def clientRequestHeadersBlock(operation: HttpOperation): String = {
      val headerMembers = clientHeaderMembers(operation)
      if (headerMembers.isEmpty)
        "        headers: dict[str, str] | None = None"
      else {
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
    def clientRequestJsonArgument(operation: HttpOperation): String =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.None => ""
        case document: HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(document.inputShape.getName)
          s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
        case membersBinding: HttpOperationBodyBinding.Members =>
          val members = membersBinding.members
          members match {
            case single :: Nil if HttpSmithyTypeResolver.isStructureTypeName(single.typeName) =>
              s", json=${snakeCase(single.name)}.model_dump(mode=\"json\", exclude_none=True)"
            case single :: Nil =>
              s", json=${snakeCase(single.name)}"
            case _ =>
              val entries = members
                .map { member =>
                  val paramName = snakeCase(member.name)
                  s""""${member.name}": $paramName"""
                }
                .mkString(", ")
              s", json={$entries}"
          }
      }
    def clientMethodParameters(operation: HttpOperation): List[String] = {
      val routeParams = operation.inputMembers.filter(isRouteParameter).map { member =>
        s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
      }
      val bodyParams = operation.bodyBinding match {
        case document: HttpOperationBodyBinding.Document =>
          List(s"${snakeCase(document.inputShape.getName)}: ${document.inputShape.getName}")
        case membersBinding: HttpOperationBodyBinding.Members =>
          membersBinding.members.map { member =>
            s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
          }
        case _ => Nil
      }
      routeParams ++ bodyParams
    }
    def clientMethodReturnType(operation: HttpOperation): String =
      operationProtocolReturnType(operation)
    renderContext <<
      """# Generated by smithplates HTTP codegen. Do not edit.

from __future__ import annotations

from fastapi import FastAPI, Request
from fastapi.exceptions import RequestValidationError
from fastapi.responses import JSONResponse

from """
    renderContext <<< ctx.packageName
    renderContext << ".api_exception_handler import FallbackApiExceptionHandler\nfrom "
    renderContext <<< ctx.packageName
    renderContext << ".api_exceptions import NotImplementedApiError\n"
    for (serviceError <- service.serviceErrors) {
      renderContext << "from "
      renderContext <<< ctx.packageName
      renderContext << ".api_exceptions import "
      renderContext <<< serviceErrorExceptionName(serviceError.name)
      renderContext << "\n"
    }
    renderContext << "from "
    renderContext <<< ctx.packageName
    renderContext << ".app_services import ApiServices\n"
    for (routeGroup <- service.routeGroups) {
      renderContext << "from "
      renderContext <<< ctx.packageName
      renderContext << ".apis."
      renderContext <<< apiModuleName(routeGroup.tag)
      renderContext << " import router as "
      renderContext <<< routerImportAlias(apiModuleName(routeGroup.tag))
      renderContext << "\n"
    }
    renderContext <<
      """

def configure_fallback_exception_handlers(
    app: FastAPI,
    fallback_exception_handler: FallbackApiExceptionHandler,
) -> None:
    @app.exception_handler(NotImplementedApiError)
    async def on_not_implemented(
        request: Request,
        exc: NotImplementedApiError,
    ) -> JSONResponse:
        return await fallback_exception_handler.handle_not_implemented(request, exc)
"""
    for (serviceError <- service.serviceErrors) {
      renderContext << "\n    @app.exception_handler("
      renderContext <<< serviceErrorExceptionName(serviceError.name)
      renderContext << ")\n    async def "
      renderContext <<< serviceErrorRegistrationName(serviceError.name)
      renderContext << "(\n        request: Request,\n        exc: "
      renderContext <<< serviceErrorExceptionName(serviceError.name)
      renderContext << ",\n    ) -> JSONResponse:\n        return await fallback_exception_handler."
      renderContext <<< serviceErrorHandlerName(serviceError.name)
      renderContext << "(request, exc)\n"
    }
    renderContext <<
      """
    @app.exception_handler(RequestValidationError)
    async def on_validation_error(
        request: Request,
        exc: RequestValidationError,
    ) -> JSONResponse:
        return await fallback_exception_handler.handle_validation_error(request, exc)

    @app.exception_handler(Exception)
    async def on_unexpected_error(request: Request, exc: Exception) -> JSONResponse:
        return await fallback_exception_handler.handle_unexpected(request, exc)


def configure_services(app: FastAPI, services: ApiServices) -> None:
    app.state.api_services = services
"""
    for (routeGroup <- service.routeGroups) {
      renderContext << "    app.include_router("
      renderContext <<< routerImportAlias(apiModuleName(routeGroup.tag))
      renderContext << ")\n"
    }
    renderContext <<
      """

def create_app(
    services: ApiServices,
    fallback_exception_handler: FallbackApiExceptionHandler,
) -> FastAPI:
    app = FastAPI(
        title="""
    renderContext <<< pythonStringLiteral(service.title.getOrElse(service.shapeId.getName))
    renderContext <<
      """,
        description="""
    renderContext <<< pythonOptionalStringLiteral(service.documentation)
    renderContext <<
      """,
        version="""
    renderContext <<< pythonStringLiteral(service.version)
    renderContext <<
      """,
    )
    configure_services(app, services)
    configure_fallback_exception_handlers(app, fallback_exception_handler)
    return app
"""
  }
}
