package scalate.precompiled.python.src.http.client.httpx

import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import com.jacoby6000.smithplates.http.model._
import org.fusesource.scalate._

class RouteGroupClientSsp extends Template {
  def render(context: RenderContext): Unit = RouteGroupClientSsp.scalateRender(context)
}

object RouteGroupClientSsp {
  private def snakeCase(name: String): String =
    name
      .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
      .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
      .toLowerCase

  private def pythonTypeName(typeName: String): String =
    if (typeName.startsWith("List[")) {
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

  private def pythonStringLiteral(value: String): String =
    "\"" +
      value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n") +
      "\""

  private def pythonMultilineStringLiteral(value: String): String =
    "\"\"\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\"\""

  private def pythonOptionalStringLiteral(value: Option[String]): String =
    value match {
      case None => "None"
      case Some(text) if text.contains('\n') || text.length > 100 => pythonMultilineStringLiteral(text)
      case Some(text) => pythonStringLiteral(text)
    }

  private def operationMethodName(operationName: String): String = snakeCase(operationName)

  private def apiModuleName(tag: String): String = s"${tag}_api"

  private def protocolClassName(tag: String): String =
    tag
      .split("[_\\-]+")
      .filter(_.nonEmpty)
      .map(segment => segment.head.toUpper.toString + segment.tail)
      .mkString + "ApiServiceProtocol"

  private def routerImportAlias(moduleName: String): String =
    moduleName
      .split("_")
      .filter(_.nonEmpty)
      .map(segment => segment.head.toUpper.toString + segment.tail)
      .mkString + "Router"

  private def modelsPackageName(packageName: String): String =
    s"$packageName.models"

  private def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
    ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

  private def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
    s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"

  private def serviceErrorExceptionName(errorName: String): String =
    s"${errorName}ApiError"

  private def serviceErrorHandlerName(errorName: String): String =
    s"handle_${snakeCase(errorName)}_api_error"

  private def serviceErrorRegistrationName(errorName: String): String =
    s"on_${snakeCase(errorName)}_api_error"

  private def serviceErrorUsesProblem(error: HttpServiceError): Boolean =
    error.problemBinding.isDefined

  private def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
    service.serviceErrors.exists(_.problemBinding.isDefined)

  private def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
    binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

  private def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
    if (typeName == "Timestamp") {
      timestampFormat match {
        case Some(HttpTimestampFormat.EpochSeconds) => "float"
        case Some(HttpTimestampFormat.HttpDate) => "str"
        case _ => "datetime"
      }
    } else {
      pythonTypeName(typeName)
    }

  private def httpMemberTypeAnnotation(
      typeName: String,
      timestampFormat: Option[HttpTimestampFormat],
      required: Boolean
  ): String = {
    val base = httpMemberPythonType(typeName, timestampFormat)
    if (required) base else s"$base | None"
  }

  private def fastapiParameterBinding(member: HttpOperationInputMember): String =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel =>
        val pathAlias =
          if (snakeCase(member.name) == member.name) ""
          else s", alias=\"${member.name}\""
        if (member.required) s"Path(...$pathAlias)" else s"Path(None$pathAlias)"
      case HttpInputMemberBinding.Query(queryName) =>
        if (member.required) s"Query(..., alias=\"$queryName\")" else s"Query(None, alias=\"$queryName\")"
      case HttpInputMemberBinding.Header(headerName) =>
        if (member.required) s"Header(..., alias=\"$headerName\")" else s"Header(None, alias=\"$headerName\")"
      case _: HttpInputMemberBinding.Payload =>
        if (member.required) "Body(...)" else "Body(None)"
    }

  private def isRouteParameter(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: HttpInputMemberBinding.Payload => false
      case _ => true
    }

  private def operationHasBody(operation: HttpOperation): Boolean =
    operation.bodyBinding != HttpOperationBodyBinding.None

  private def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
    operations.exists(operationHasBody)

  private def documentBodyInputShape(operation: HttpOperation) =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
      case _ => None
    }

  private def bodyBindingMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Members(members) => members
      case _ => Nil
    }

  private def documentBodyRequired(operation: HttpOperation): Boolean =
    operation.inputMembers.exists(_.required)

  private def operationBodyModelNames(operation: HttpOperation): List[String] =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        List(inputShape.getName)
      case HttpOperationBodyBinding.Members(members) =>
        members
          .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          .map(_.typeName)
          .distinct
      case _ =>
        Nil
    }

  private def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
    val structureNames = service.structures.map(_.name).toSet
    val unionNames = service.unions.map(_.name).toSet
    val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet

    val variantTypes = operation.responseBinding.allVariants
      .map(_.variantTypeName)
      .filterNot(_ == "__empty__")

    val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
      val referenced = HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
      val direct = if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
      referenced ++ direct
    }

    (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
  }

  private def bodyParameterBinding(required: Boolean): String =
    if (required) "Body(...)" else "Body(None)"

  private def operationCallArguments(operation: HttpOperation): String =
    operationCallArgumentList(operation).mkString(", ")

  private def operationCallArgumentList(operation: HttpOperation): List[String] = {
    val routeArgs = operation.inputMembers.filter(isRouteParameter).map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
    val bodyArgs = operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        List(s"$paramName=$paramName")
      case HttpOperationBodyBinding.Members(members) =>
        members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ =>
        Nil
    }
    routeArgs ++ bodyArgs
  }

  private def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
    val args = operationCallArgumentList(operation)
    val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
    if (args.length <= 2)
      s"await $target(${operationCallArguments(operation)})"
    else
      s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
  }

  private def responseTypeName(operation: HttpOperation): String =
    operation.responseBinding.successVariant match {
      case None => "None"
      case Some(variant) if variant.variantTypeName == "__empty__" => "None"
      case Some(variant) => variant.variantTypeName
    }

  private def operationProtocolReturnType(operation: HttpOperation): String = {
    val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
    val types =
      operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
        .distinct
    val allTypes =
      if (hasEmptySuccess) types :+ "None"
      else types
    if (allTypes.isEmpty) "None" else allTypes.mkString(" | ")
  }

  private def responseVariantMediaType(mediaType: Option[String]): String =
    mediaType.map(value => s"'$value'").getOrElse("None")

  private def pythonTupleOfPairs(pairs: List[(String, String)]): String =
    pairs match {
      case Nil => "()"
      case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
      case _ =>
        pairs
          .map { case (left, right) => s"(\"$left\", \"$right\")" }
          .mkString("(", ", ", ")")
    }

  private def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
    pythonTupleOfPairs(headerBindings)

  private def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
    pythonTupleOfPairs(staticHeaders)

  private def structureMemberPythonType(member: HttpStructureMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  private def unionVariantTypeName(unionName: String, memberName: String): String =
    unionName + memberName.capitalize

  private def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
    memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")

  private def unionMemberPythonType(member: HttpUnionMember): String =
    httpMemberPythonType(member.typeName, member.timestampFormat)

  private def unionMemberTypeNameCollidesWithVariant(unionName: String, member: HttpUnionMember): Boolean =
    unionVariantTypeName(unionName, member.name) == member.typeName

  private def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[HttpUnionMember]): String =
    if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _))) s"${typeName}Shape" else typeName

  private def unionMemberAnnotatedTypeName(unionName: String, member: HttpUnionMember): String =
    if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape" else unionMemberPythonType(member)

  private def clientClassName(tag: String): String =
    tag
      .split("[_\\-]+")
      .filter(_.nonEmpty)
      .map(segment => segment.head.toUpper.toString + segment.tail)
      .mkString + "ApiClient"

  private def clientModuleName(tag: String): String =
    s"${tag}_client"

  private def isPathLabelMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: HttpInputMemberBinding.PathLabel => true
      case _ => false
    }

  private def isHeaderMember(member: HttpOperationInputMember): Boolean =
    member.binding match {
      case _: HttpInputMemberBinding.Header => true
      case _ => false
    }

  private def clientRequestUrlExpression(operation: HttpOperation): String = {
    val pathMembers = operation.inputMembers.filter(isPathLabelMember)
    val interpolatedUri =
      pathMembers.foldLeft(operation.uri) { (uri, member) =>
        uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      }
    s"f\"{self._base_url}$interpolatedUri\""
  }

  private def clientHeaderMembers(operation: HttpOperation): List[HttpOperationInputMember] =
    operation.inputMembers.filter(isHeaderMember)

  private def clientHeaderBindingName(member: HttpOperationInputMember): String =
    member.binding match {
      case HttpInputMemberBinding.Header(headerName) => headerName
      case _ => member.name
    }

  private def clientHeaderAssignmentLine(member: HttpOperationInputMember): String = {
    val headerName = clientHeaderBindingName(member)
    val paramName = snakeCase(member.name)
    if (member.required) {
      s"        headers[\"$headerName\"] = str($paramName)"
    } else {
      s"""        if $paramName is not None:
         |            headers["$headerName"] = str($paramName)""".stripMargin
    }
  }

  private def clientRequestHeadersBlock(operation: HttpOperation): String = {
    val headerMembers = clientHeaderMembers(operation)
    if (headerMembers.isEmpty) {
      "        headers: dict[str, str] | None = None"
    } else {
      val assignmentLines = headerMembers.map(clientHeaderAssignmentLine)
      (("        headers: dict[str, str] = {}" +: assignmentLines)).mkString("\n")
    }
  }

  private def clientRequestJsonArgument(operation: HttpOperation): String =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.None =>
        ""
      case HttpOperationBodyBinding.Document(inputShape) =>
        val paramName = snakeCase(inputShape.getName)
        s""", json=$paramName.model_dump(mode="json", exclude_none=True)"""
      case HttpOperationBodyBinding.Members(members) if members.size == 1 =>
        val member = members.head
        s", json=to_jsonable_python(${snakeCase(member.name)}, exclude_none=True)"
      case HttpOperationBodyBinding.Members(members) =>
        val entries = members
          .map(member => s""""${member.name}": ${snakeCase(member.name)}""")
          .mkString(", ")
        s", json=to_jsonable_python({$entries}, exclude_none=True)"
    }

  private def clientRequestParamsArgument(operation: HttpOperation): String = {
    val entries = operation.inputMembers.flatMap { member =>
      member.binding match {
        case HttpInputMemberBinding.Query(queryName) => List(s""""$queryName": ${snakeCase(member.name)}""")
        case _ => Nil
      }
    }
    if (entries.isEmpty) "" else s", params={name: value for name, value in {${entries.mkString(", ")}}.items() if value is not None}"
  }

  private def clientMethodParameters(operation: HttpOperation): List[String] = {
    val routeParams = operation.inputMembers
      .filter(isRouteParameter)
      .map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")

    val bodyParams = operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(inputShape) =>
        List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
      case HttpOperationBodyBinding.Members(members) =>
        members.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      case _ =>
        Nil
    }

    routeParams ++ bodyParams
  }

  private def clientMethodReturnType(operation: HttpOperation): String =
    operationProtocolReturnType(operation)

  def scalateRender(renderContext: RenderContext): Unit = {
    val context = renderContext.attribute[RenderContext]("context")
    val ctx = renderContext.attribute[HttpCodegenTemplateView]("ctx")
    val routeGroup = ctx.routeGroup.get
    val operations = routeGroup.operations
    renderContext << "# Generated by smithplates HTTP codegen. Do not edit.\n\nfrom __future__ import annotations\n\nimport httpx\nfrom pydantic import Field  # noqa: F401\nfrom pydantic_core import to_jsonable_python  # noqa: F401\n"
    if (operations.flatMap(_.inputMembers).exists(member => httpMemberPythonType(member.typeName, member.timestampFormat).split("[\\[\\], ]+").contains("datetime"))) {
      renderContext << "from datetime import datetime  # noqa: F401\n"
    }
    if (operations.flatMap(_.inputMembers).exists(member => member.typeName.split("[\\[\\], ]+").contains("BigDecimal"))) {
      renderContext << "from decimal import Decimal  # noqa: F401\n"
    }
    renderContext << "\nfrom "
    renderContext <<< ctx.packageName
    renderContext << ".client.client_response import parse_client_response\nfrom "
    renderContext <<< ctx.packageName
    renderContext << ".client.operation_bindings import OPERATION_HTTP_BINDINGS\n"
    for (typeName <- operations.flatMap(operation => operationImportedModelNames(operation, ctx.service)).distinct.sorted) {
      renderContext << "from "
      renderContext <<< modelTypeImportModule(ctx, typeName)
      renderContext << " import "
      renderContext <<< typeName
      renderContext << "\n"
    }
    renderContext << "\n\nclass "
    renderContext <<< clientClassName(routeGroup.tag)
    renderContext << ":\n    def __init__(self, client: httpx.AsyncClient, base_url: str) -> None:\n        self._client = client\n        self._base_url = base_url.rstrip(\"/\")\n\n"
    for (operation <- operations) {
      renderContext << "    async def "
      renderContext <<< operationMethodName(operation.name)
      renderContext << "(\n        self,\n"
      for (parameter <- clientMethodParameters(operation)) {
        renderContext << "        "
        renderContext <<< parameter
        renderContext << ",\n"
      }
      renderContext << "    ) -> "
      renderContext <<< clientMethodReturnType(operation)
      renderContext << ":\n"
      operation.documentation.foreach { doc =>
        renderContext << "        "
        renderContext <<< pythonMultilineStringLiteral(doc)
        renderContext << "\n"
      }
      renderContext <<< clientRequestHeadersBlock(operation)
      renderContext << "\n        response = await self._client.request(\n            \""
      renderContext <<< operation.method.toUpperCase
      renderContext << "\",\n            "
      renderContext <<< clientRequestUrlExpression(operation)
      renderContext << ",\n            headers=headers"
      renderContext <<< clientRequestParamsArgument(operation)
      renderContext <<< clientRequestJsonArgument(operation)
      renderContext << ",\n        )\n        return parse_client_response(\n            response,\n            OPERATION_HTTP_BINDINGS[\""
      renderContext <<< operationMethodName(operation.name)
      renderContext << "\"],\n        )\n\n"
    }
  }
}
