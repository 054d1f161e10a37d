package scalate.precompiled.python.src.http.models

object StringEnumSsp {
def render(renderContext: _root_.org.fusesource.scalate.RenderContext): _root_.scala.Unit = { import _root_.com.jacoby6000.smithplates.http.HttpModelTypeNames
import _root_.com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import _root_.com.jacoby6000.smithplates.http.model.HttpInputMemberBinding
import _root_.com.jacoby6000.smithplates.http.model.HttpOperation
import _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding
import _root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember
import _root_.com.jacoby6000.smithplates.http.model.HttpProblemBinding
import _root_.com.jacoby6000.smithplates.http.model.HttpService
import _root_.com.jacoby6000.smithplates.http.model.HttpServiceError
import _root_.com.jacoby6000.smithplates.http.model.HttpStringEnum
import _root_.com.jacoby6000.smithplates.http.model.HttpStructureMember
import _root_.com.jacoby6000.smithplates.http.model.HttpTimestampFormat
import _root_.com.jacoby6000.smithplates.http.model.HttpUnionMember
import _root_.com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
val context = renderContext.attribute[_root_.org.fusesource.scalate.RenderContext]("context")
val stringEnum = renderContext.attribute[HttpStringEnum]("stringEnum")
def snakeCase(name: _root_.java.lang.String): _root_.java.lang.String = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase()
def pythonTypeName(typeName: _root_.java.lang.String): _root_.java.lang.String =
  if (typeName.startsWith("List["))
    s"list[${pythonTypeName(typeName.substring(5, typeName.length - 1))}]"
  else if (typeName.startsWith("Map[String, "))
    s"dict[str, ${pythonTypeName(typeName.substring(12, typeName.length - 1))}]"
  else
    typeName match {
      case "Document" => "object"
      case "Timestamp" => "datetime"
      case "BigDecimal" => "Decimal"
      case "BigInteger" => "int"
      case "Blob" => "bytes"
      case "Boolean" => "bool"
      case "Integer" => "int"
      case "Long" => "int"
      case "Float" => "float"
      case "Double" => "float"
      case "String" => "str"
      case "Unit" => "None"
      case other => other
    }
def pythonStringLiteral(value: _root_.java.lang.String): _root_.java.lang.String = s"\"${value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n")}\""
def pythonMultilineStringLiteral(value: _root_.java.lang.String): _root_.java.lang.String = s"\"\"\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"\"\""
def pythonOptionalStringLiteral(value: _root_.scala.Option[_root_.java.lang.String]): _root_.java.lang.String =
  value match {
    case None => "None"
    case Some(value) if !value.contains('\n') && value.length <= 100 => pythonStringLiteral(value)
    case Some(value) => pythonMultilineStringLiteral(value)
  }
def operationMethodName(operationName: _root_.java.lang.String): _root_.java.lang.String = snakeCase(operationName)
def apiModuleName(tag: _root_.java.lang.String): _root_.java.lang.String = s"${tag}_api"
def protocolClassName(tag: _root_.java.lang.String): _root_.java.lang.String = s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString("")}ApiServiceProtocol"
def routerImportAlias(moduleName: _root_.java.lang.String): _root_.java.lang.String = s"${moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString("")}Router"
def modelsPackageName(packageName: _root_.java.lang.String): _root_.java.lang.String = s"${packageName}.models"
def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: _root_.java.lang.String): _root_.java.lang.String = ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: _root_.java.lang.String): _root_.java.lang.String = s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"
def serviceErrorExceptionName(errorName: _root_.java.lang.String): _root_.java.lang.String = s"${errorName}ApiError"
def serviceErrorHandlerName(errorName: _root_.java.lang.String): _root_.java.lang.String = s"handle_${snakeCase(errorName)}_api_error"
def serviceErrorRegistrationName(errorName: _root_.java.lang.String): _root_.java.lang.String = s"on_${snakeCase(errorName)}_api_error"
def serviceErrorUsesProblem(error: HttpServiceError): _root_.scala.Boolean = error.problemBinding.isDefined
def serviceErrorsNeedProblemImport(service: HttpService): _root_.scala.Boolean = service.serviceErrors.exists(_.problemBinding.isDefined)
def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): _root_.java.lang.String = binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
def httpMemberPythonType(typeName: _root_.java.lang.String, timestampFormat: _root_.scala.Option[HttpTimestampFormat]): _root_.java.lang.String =
  if (typeName == "Timestamp")
    timestampFormat match {
      case Some(HttpTimestampFormat.EpochSeconds) => "float"
      case Some(HttpTimestampFormat.HttpDate) => "str"
      case _ => "datetime"
    }
  else
    pythonTypeName(typeName)
def httpMemberTypeAnnotation(typeName: _root_.java.lang.String, timestampFormat: _root_.scala.Option[HttpTimestampFormat], required: _root_.scala.Boolean): _root_.java.lang.String =
  if (required)
    httpMemberPythonType(typeName, timestampFormat)
  else
    s"${httpMemberPythonType(typeName, timestampFormat)} | None"
def fastapiParameterBinding(member: HttpOperationInputMember): _root_.java.lang.String =
  member.binding match {
    case HttpInputMemberBinding.PathLabel(_) =>
      val pathAlias = if (snakeCase(member.name) == member.name) "" else ", alias=\"" + member.name + "\""
      if (member.required) "Path(..." + pathAlias + ")" else "Path(None" + pathAlias + ")"
    case HttpInputMemberBinding.Query(name) =>
      if (member.required) "Query(..., alias=\"" + name + "\")" else "Query(None, alias=\"" + name + "\")"
    case HttpInputMemberBinding.Header(name) =>
      if (member.required) "Header(..., alias=\"" + name + "\")" else "Header(None, alias=\"" + name + "\")"
    case HttpInputMemberBinding.Payload(_) =>
      if (member.required) "Body(...)" else "Body(None)"
  }
def isRouteParameter(member: HttpOperationInputMember): _root_.scala.Boolean =
  member.binding match {
    case HttpInputMemberBinding.Payload(_) => false
    case _ => true
  }
def operationHasBody(operation: HttpOperation): _root_.scala.Boolean = operation.bodyBinding != HttpOperationBodyBinding.None
def routeGroupHasBody(operations: _root_.scala.List[HttpOperation]): _root_.scala.Boolean = operations.exists(operationHasBody)
def documentBodyInputShape(operation: HttpOperation) =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Document(shapeId) => Some(shapeId)
    case _ => None
  }
def bodyBindingMembers(operation: HttpOperation): _root_.scala.List[HttpOperationInputMember] =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Members(members) => members
    case _ => Nil
  }
def documentBodyRequired(operation: HttpOperation): _root_.scala.Boolean = operation.inputMembers.exists(_.required)
def operationBodyModelNames(operation: HttpOperation): _root_.scala.List[_root_.java.lang.String] =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.Document(shapeId) => List(shapeId.getName())
    case HttpOperationBodyBinding.Members(members) =>
      members.filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName)).map(_.typeName).distinct
    case _ => Nil
  }
def operationImportedModelNames(operation: HttpOperation, service: HttpService): _root_.scala.List[_root_.java.lang.String] = {
  val structureNames = service.structures.map(_.name).toSet
  val unionNames = service.unions.map(_.name).toSet
  val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
  // "__empty__" marks a variant without a body type
  val variantTypes = operation
    .responseBinding
    .allVariants
    .map(_.variantTypeName)
    .filterNot(_ == "__empty__")
  val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation))
    .flatMap { member =>
      HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames) ++ (if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
    }
  (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes)
    .distinct
    .sorted
}
def bodyParameterBinding(required: _root_.scala.Boolean): _root_.java.lang.String = if (required) "Body(...)" else "Body(None)"
def operationCallArgumentList(operation: HttpOperation): _root_.scala.List[_root_.java.lang.String] = {
  val routeArgs = operation
    .inputMembers
    .filter(isRouteParameter)
    .map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
  val bodyArgs =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(shapeId) =>
        val paramName = snakeCase(shapeId.getName())
        List(s"${paramName}=${paramName}")
      case HttpOperationBodyBinding.Members(members) =>
        members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      case _ =>
        Nil
    }
  routeArgs ++ bodyArgs
}
def operationCallArguments(operation: HttpOperation): _root_.java.lang.String = operationCallArgumentList(operation).mkString(", ")
def operationServiceCallExpression(routeGroupTag: _root_.java.lang.String, operation: HttpOperation): _root_.java.lang.String = {
  val args = operationCallArgumentList(operation)
  val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
  if (args.length <= 2)
    s"await ${target}(${operationCallArguments(operation)})"
  else
    s"await ${target}(\n            ${args.mkString(",\n            ")},\n        )"
}
def responseTypeName(operation: HttpOperation): _root_.java.lang.String =
  operation.responseBinding.successVariant match {
    case None => "None"
    case Some(variant) if variant.variantTypeName == "__empty__" => "None"
    case Some(variant) => variant.variantTypeName
  }
def operationProtocolReturnType(operation: HttpOperation): _root_.java.lang.String = {
  val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
  val types = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__").distinct
  val allTypes = if (hasEmptySuccess) types :+ "None" else types
  allTypes match {
    case Nil => "None"
    case values => values.mkString(" | ")
  }
}
def responseVariantMediaType(mediaType: _root_.scala.Option[_root_.java.lang.String]): _root_.java.lang.String = mediaType.map(value => s"'${value}'").getOrElse("None")
def pythonTupleOfPairs(pairs: _root_.scala.List[(_root_.java.lang.String, _root_.java.lang.String)]): _root_.java.lang.String = pairs match {
  case Nil => "()"
  case (a, b) :: Nil => s"((\"${a}\", \"${b}\"),)"
  case _ => pairs.map { case (left, right) => s"(\"${left}\", \"${right}\")" }.mkString("(", ", ", ")")
}
def responseVariantHeaderBindings(headerBindings: _root_.scala.List[(_root_.java.lang.String, _root_.java.lang.String)]): _root_.java.lang.String = pythonTupleOfPairs(headerBindings)
def responseVariantStaticHeaders(staticHeaders: _root_.scala.List[(_root_.java.lang.String, _root_.java.lang.String)]): _root_.java.lang.String = pythonTupleOfPairs(staticHeaders)
def structureMemberPythonType(member: HttpStructureMember): _root_.java.lang.String = httpMemberPythonType(member.typeName, member.timestampFormat)
def unionVariantTypeName(unionName: _root_.java.lang.String, memberName: _root_.java.lang.String): _root_.java.lang.String = unionName + memberName.capitalize
def unionTypeAlias(unionName: _root_.java.lang.String, memberNames: _root_.scala.Seq[_root_.java.lang.String]): _root_.java.lang.String = memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")
def unionMemberPythonType(member: HttpUnionMember): _root_.java.lang.String = httpMemberPythonType(member.typeName, member.timestampFormat)
def unionMemberTypeNameCollidesWithVariant(unionName: _root_.java.lang.String, member: HttpUnionMember): _root_.scala.Boolean = unionVariantTypeName(unionName, member.name) == member.typeName
def unionImportedTypeAlias(typeName: _root_.java.lang.String, unionName: _root_.java.lang.String, members: _root_.scala.Seq[HttpUnionMember]): _root_.java.lang.String =
  if (members.exists(unionMemberTypeNameCollidesWithVariant(unionName, _)))
    s"${typeName}Shape"
  else
    typeName
def unionMemberAnnotatedTypeName(unionName: _root_.java.lang.String, member: HttpUnionMember): _root_.java.lang.String =
  if (unionMemberTypeNameCollidesWithVariant(unionName, member))
    s"${member.typeName}Shape"
  else
    unionMemberPythonType(member)
def clientClassName(tag: _root_.java.lang.String): _root_.java.lang.String = s"${tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString("")}ApiClient"
def clientModuleName(tag: _root_.java.lang.String): _root_.java.lang.String = s"${tag}_client"
def isPathLabelMember(member: HttpOperationInputMember): _root_.scala.Boolean =
  member.binding match {
    case HttpInputMemberBinding.PathLabel(_) => true
    case _ => false
  }
def isHeaderMember(member: HttpOperationInputMember): _root_.scala.Boolean =
  member.binding match {
    case HttpInputMemberBinding.Header(_) => true
    case _ => false
  }
def clientRequestUrlExpression(operation: HttpOperation): _root_.java.lang.String = {
  val pathMembers = operation.inputMembers.filter(isPathLabelMember)
  val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
    uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
  }
  s"f\"{self._base_url}${interpolatedUri}\""
}
def clientHeaderMembers(operation: HttpOperation): _root_.scala.List[HttpOperationInputMember] = operation.inputMembers.filter(isHeaderMember)
def clientHeaderBindingName(member: HttpOperationInputMember): _root_.java.lang.String =
  member.binding match {
    case HttpInputMemberBinding.Header(name) => name
    case _ => member.name
  }
def clientRequestHeadersBlock(operation: HttpOperation): _root_.java.lang.String = {
  val headerMembers = clientHeaderMembers(operation)
  if (headerMembers.isEmpty)
    "        headers: dict[str, str] | None = None"
  else {
    val assignmentLines = headerMembers.map { member =>
      val headerName = clientHeaderBindingName(member)
      val paramName = snakeCase(member.name)
      if (member.required)
        s"        headers[\"${headerName}\"] = str(${paramName})"
      else
        s"""        if ${paramName} is not None:
           |            headers["${headerName}"] = str(${paramName})""".stripMargin
    }
    (("        headers: dict[str, str] = {}" :: assignmentLines)).mkString("\n")
  }
}
def clientRequestJsonArgument(operation: HttpOperation): _root_.java.lang.String =
  operation.bodyBinding match {
    case HttpOperationBodyBinding.None => ""
    case HttpOperationBodyBinding.Document(shapeId) =>
      val paramName = snakeCase(shapeId.getName())
      s", json=${paramName}.model_dump(mode=\"json\", exclude_none=True)"
    case HttpOperationBodyBinding.Members(members) if members.size == 1 =>
      val member = members.head
      s", json=to_jsonable_python(${snakeCase(member.name)}, exclude_none=True)"
    case HttpOperationBodyBinding.Members(members) =>
      s", json=to_jsonable_python({${members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")}}, exclude_none=True)"
  }
def clientMethodParameters(operation: HttpOperation): _root_.scala.List[_root_.java.lang.String] = {
  val routeParams = operation
    .inputMembers
    .filter(isRouteParameter)
    .map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
  val bodyParams =
    operation.bodyBinding match {
      case HttpOperationBodyBinding.Document(shapeId) =>
        List(s"${snakeCase(shapeId.getName())}: ${shapeId.getName()}")
      case HttpOperationBodyBinding.Members(members) =>
        members.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
      case _ =>
        Nil
    }
  routeParams ++ bodyParams
}
def clientMethodReturnType(operation: HttpOperation): _root_.java.lang.String = operationProtocolReturnType(operation)

renderContext << "# Generated by smithplates HTTP codegen. Do not edit.\n\nfrom __future__ import annotations\n\nfrom enum import StrEnum\n\n\nclass "
renderContext <<< stringEnum.name
renderContext << "(StrEnum):\n"
for (member <- stringEnum.members) {
  renderContext << "    "
  renderContext <<< member.name
  renderContext << " = "
  renderContext <<< pythonStringLiteral(member.value)
  renderContext << "\n"
}
 }
}
