package scalate.precompiled.python.src.http.server.python.src.http.server

object ApiExceptionsSsp {
  def render(_context:_root_.org.fusesource.scalate.RenderContext): _root_.scala.Unit = {
    var context = _context.attribute[_root_.org.fusesource.scalate.RenderContext]("context")
    var ctx = _context.attribute[_root_.com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView]("ctx")
def snakeCase(name: String): String =
  name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase

def pythonTypeName(typeName: String): String = {
  if (typeName.startsWith("List[")) { val inner = typeName.substring(5, typeName.length - 1); s"list[${pythonTypeName(inner)}]" }
  else if (typeName.startsWith("Map[String, ")) { val inner = typeName.substring(12, typeName.length - 1); s"dict[str, ${pythonTypeName(inner)}]" }
  else typeName match {
  case "String"     => "str"
  case "Integer"    => "int"
  case "Long"       => "int"
  case "Float"      => "float"
  case "Double"     => "float"
  case "BigDecimal" => "Decimal"
  case "BigInteger" => "int"
  case "Boolean"    => "bool"
  case "Timestamp"  => "datetime"
  case "Blob"       => "bytes"
  case "Document"   => "object"
  case "Unit"       => "None"
  case other        => other
  }
}

def pythonStringLiteral(value: String): String = s""""${value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n")}""""

def pythonMultilineStringLiteral(value: String): String = "\"\"\"" + value + "\"\"\""

def pythonOptionalStringLiteral(value: Option[String]): String = value match {
  case None => "None"
  case Some(s) if s.contains('\n') || s.length > 100 => pythonMultilineStringLiteral(s)
  case Some(s) => pythonStringLiteral(s)
}

def operationMethodName(operationName: String): String = snakeCase(operationName)

def apiModuleName(tag: String): String = s"${tag}_api"

def protocolClassName(tag: String): String =
  tag.split("[_\\-]+").filter(_.nonEmpty).map(seg => seg.head.toUpper.toString + seg.tail).mkString + "ApiServiceProtocol"

def routerImportAlias(moduleName: String): String =
  moduleName.split("_").filter(_.nonEmpty).map(seg => seg.head.toUpper.toString + seg.tail).mkString + "Router"

def modelsPackageName(packageName: String): String = s"$packageName.models"

def modelTypePackageName(ctx: _root_.com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String = ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

def modelTypeImportModule(ctx: _root_.com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String = s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"

def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"

def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"

def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"

def serviceErrorUsesProblem(error: _root_.com.jacoby6000.smithplates.http.model.HttpServiceError): Boolean = error.problemBinding.isDefined

def serviceErrorsNeedProblemImport(service: _root_.com.jacoby6000.smithplates.http.model.HttpService): Boolean =
  service.serviceErrors.exists(_.problemBinding.isDefined)

def problemBindingDefaultDetailLiteral(binding: _root_.com.jacoby6000.smithplates.http.model.HttpProblemBinding): String =
  binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

def httpMemberPythonType(typeName: String, timestampFormat: Option[_root_.com.jacoby6000.smithplates.http.model.HttpTimestampFormat]): String =
  if (typeName == "Timestamp") timestampFormat match {
    case Some(_root_.com.jacoby6000.smithplates.http.model.HttpTimestampFormat.EpochSeconds) => "float"
    case Some(_root_.com.jacoby6000.smithplates.http.model.HttpTimestampFormat.HttpDate) => "str"
    case _ => "datetime"
  } else pythonTypeName(typeName)

def httpMemberTypeAnnotation(typeName: String, timestampFormat: Option[_root_.com.jacoby6000.smithplates.http.model.HttpTimestampFormat], required: Boolean): String =
  if (required) httpMemberPythonType(typeName, timestampFormat) else s"${httpMemberPythonType(typeName, timestampFormat)} | None"

def fastapiParameterBinding(member: _root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String = {
  import _root_.com.jacoby6000.smithplates.http.model._
  member.binding match {
    case _: HttpInputMemberBinding.PathLabel =>
      val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
      if (member.required) s"Path(...${pathAlias})" else s"Path(None${pathAlias})"
    case HttpInputMemberBinding.Query(queryName) =>
      if (member.required) s"Query(..., alias=\"$queryName\")" else s"Query(None, alias=\"$queryName\")"
    case HttpInputMemberBinding.Header(headerName) =>
      if (member.required) s"Header(..., alias=\"$headerName\")" else s"Header(None, alias=\"$headerName\")"
    case _: HttpInputMemberBinding.Payload =>
      if (member.required) "Body(...)" else "Body(None)"
  }
}

def isRouteParameter(member: _root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
  member.binding match
    case _: _root_.com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Payload => false
    case _ => true

def operationHasBody(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
  operation.bodyBinding != _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None

def routeGroupHasBody(operations: List[_root_.com.jacoby6000.smithplates.http.model.HttpOperation]): Boolean =
  operations.exists(operationHasBody)

def documentBodyInputShape(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation) =
  operation.bodyBinding match {
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document => Some(binding.inputShape)
    case _ => None
  }

def bodyBindingMembers(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): List[_root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
  operation.bodyBinding match {
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members => binding.members
    case _ => Nil
  }

def documentBodyRequired(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
  operation.inputMembers.exists(_.required)

def operationBodyModelNames(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): List[String] =
  operation.bodyBinding match {
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
      List(binding.inputShape.getName)
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
      binding.members
        .filter(member => _root_.com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
        .map(_.typeName)
        .distinct
    case _ => Nil
  }

def operationImportedModelNames(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation, service: _root_.com.jacoby6000.smithplates.http.model.HttpService): List[String] = {
  import _root_.com.jacoby6000.smithplates.http.HttpModelTypeNames
  import _root_.com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
  val structureNames = service.structures.map(_.name).toSet
  val unionNames = service.unions.map(_.name).toSet
  val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
  val variantTypes = operation.responseBinding.allVariants.map(_.variantTypeName).filterNot(_ == "__empty__")
  val inputMemberModelTypes = (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
    HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames) ++
      (if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil)
  }
  (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
}

def bodyParameterBinding(required: Boolean): String =
  if (required) "Body(...)" else "Body(None)"

def operationCallArgumentList(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
  import _root_.com.jacoby6000.smithplates.http.model._
  val routeArgs = operation.inputMembers
    .filter(isRouteParameter)
    .map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
  val bodyArgs = operation.bodyBinding match {
    case binding: HttpOperationBodyBinding.Document =>
      val paramName = snakeCase(binding.inputShape.getName)
      List(s"$paramName=$paramName")
    case binding: HttpOperationBodyBinding.Members =>
      binding.members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
    case _ => Nil
  }
  routeArgs ++ bodyArgs
}

def operationCallArguments(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String =
  operationCallArgumentList(operation).mkString(", ")

/** Awaited service call; more than two arguments are put one per line. */
def operationServiceCallExpression(routeGroupTag: String, operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String = {
  val args = operationCallArgumentList(operation)
  val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
  if (args.length <= 2)
    s"await $target(${operationCallArguments(operation)})"
  else
    s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
}

def responseTypeName(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String =
  operation.responseBinding.successVariant match {
    case None => "None"
    case Some(variant) if variant.variantTypeName == "__empty__" => "None"
    case Some(variant) => variant.variantTypeName
  }

def operationProtocolReturnType(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String = {
  val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
  val types = operation.responseBinding.allVariants
    .map(_.variantTypeName)
    .filterNot(_ == "__empty__")
    .distinct
  val allTypes = if (hasEmptySuccess) types :+ "None" else types
  if (allTypes.isEmpty) "None"
  else allTypes.mkString(" | ")
}

def responseVariantMediaType(mediaType: Option[String]): String = mediaType.map(value => s"'$value'").getOrElse("None")

def pythonTupleOfPairs(pairs: List[(String, String)]): String = pairs match {
  case Nil => "()"
  case (a, b) :: Nil => s"((\"$a\", \"$b\"),)"
  case _ => pairs.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
}

def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String = pythonTupleOfPairs(headerBindings)

def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String = pythonTupleOfPairs(staticHeaders)

def structureMemberPythonType(member: _root_.com.jacoby6000.smithplates.http.model.HttpStructureMember): String =
  httpMemberPythonType(member.typeName, member.timestampFormat)

def unionVariantTypeName(unionName: String, memberName: String): String = s"$unionName${memberName.capitalize}"

def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
  memberNames.map(unionVariantTypeName(unionName, _)).mkString(" | ")

def unionMemberPythonType(member: _root_.com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
  httpMemberPythonType(member.typeName, member.timestampFormat)

def unionMemberTypeNameCollidesWithVariant(unionName: String, member: _root_.com.jacoby6000.smithplates.http.model.HttpUnionMember): Boolean =
  unionVariantTypeName(unionName, member.name) == member.typeName

def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[_root_.com.jacoby6000.smithplates.http.model.HttpUnionMember]): String =
  if (members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape" else typeName

def unionMemberAnnotatedTypeName(unionName: String, member: _root_.com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
  if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape"
  else unionMemberPythonType(member)

def clientClassName(tag: String): String =
  tag.split("[_\\-]+").filter(_.nonEmpty).map(seg => seg.head.toUpper.toString + seg.tail).mkString + "ApiClient"

def clientModuleName(tag: String): String = s"${tag}_client"

def isPathLabelMember(member: _root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
  member.binding match
    case _: _root_.com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.PathLabel => true
    case _ => false

def isHeaderMember(member: _root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
  member.binding match
    case _: _root_.com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header => true
    case _ => false

def clientRequestUrlExpression(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String = {
  val pathMembers = operation.inputMembers.filter(isPathLabelMember)
  val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
    uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
  }
  s"f\"{self._base_url}$interpolatedUri\""
}

def clientHeaderMembers(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): List[_root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
  operation.inputMembers.filter(isHeaderMember)

def clientHeaderBindingName(member: _root_.com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
  member.binding match
    case _root_.com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Header(headerName) => headerName
    case _ => member.name

def clientRequestHeadersBlock(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String = {
  val headerMembers = clientHeaderMembers(operation)
  if (headerMembers.isEmpty)
    "        headers: dict[str, str] | None = None"
  else {
    val assignmentLines = headerMembers.map { member =>
      val headerName = clientHeaderBindingName(member)
      val paramName = snakeCase(member.name)
      if (member.required)
        s"        headers[\"$headerName\"] = str($paramName)"
      else
        s"""|        if $paramName is not None:
            |            headers["$headerName"] = str($paramName)""".stripMargin
    }
    (("        headers: dict[str, str] = {}") +: assignmentLines).mkString("\n")
  }
}

def clientRequestJsonArgument(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String =
  operation.bodyBinding match
    case _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => ""
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
      val paramName = snakeCase(binding.inputShape.getName)
      s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
      if (binding.members.size == 1) {
        val member = binding.members.head
        if (_root_.com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
          s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
        else
          s", json=${snakeCase(member.name)}"
      } else {
        val entries = binding.members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")
        s", json={$entries}"
      }

def clientMethodParameters(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
  val routeParams = operation.inputMembers
    .filter(isRouteParameter)
    .map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
  val bodyParams = operation.bodyBinding match
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
      List(s"${snakeCase(binding.inputShape.getName)}: ${binding.inputShape.getName}")
    case binding: _root_.com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
      binding.members.map(member => s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}")
    case _ => Nil
  routeParams ++ bodyParams
}

def clientMethodReturnType(operation: _root_.com.jacoby6000.smithplates.http.model.HttpOperation): String =
  operationProtocolReturnType(operation)

_context << """# Generated by smithplates HTTP codegen. Do not edit.

from __future__ import annotations

"""
if (serviceErrorsNeedProblemImport(ctx.service)) {
_context << """from """
_context <<< (ctx.modelsPackageName)
_context << """.problem import Problem
"""
}

for (error <- ctx.service.serviceErrors if !serviceErrorUsesProblem(error)) {
_context << """from """
_context <<< (modelTypeImportModule(ctx, error.name))
_context << """ import """
_context <<< (error.name)
_context << """
"""
}
_context << "\n\nclass NotImplementedApiError(Exception):\n    \"\"\"Raised by stub service code; converted to 501 by fallback API exception handlers.\"\"\"\n"
for (error <- ctx.service.serviceErrors if serviceErrorUsesProblem(error)) {
val binding = error.problemBinding.get
_context << """

class """
_context <<< (serviceErrorExceptionName(error.name))
_context << "(Exception):\n    \"\"\"Raised for Smithy service error "
_context <<< (error.name)
_context << " (RFC 9457 problem).\"\"\"\n\n    _PROBLEM_TYPE: str = "
_context <<< (pythonStringLiteral(binding.problemType))
_context << """
    _PROBLEM_TITLE: str = """
_context <<< (pythonStringLiteral(binding.title))
_context << """
    _PROBLEM_DETAIL: str | None = """
_context <<< (problemBindingDefaultDetailLiteral(binding))
_context << """

    def __init__(
        self,
        *,
        detail: str | None = None,
        instance: str | None = None,
    ) -> None:
        self.detail = detail
        self.instance = instance

    def to_problem(self, status_code: int) -> Problem:
        resolved_detail = self.detail if self.detail is not None else self._PROBLEM_DETAIL
        return Problem(
            type=self._PROBLEM_TYPE,
            title=self._PROBLEM_TITLE,
            status=status_code,
            detail=resolved_detail,
            instance=self.instance,
        )
"""
}
for (error <- ctx.service.serviceErrors if !serviceErrorUsesProblem(error)) {
_context << """

class """
_context <<< (serviceErrorExceptionName(error.name))
_context << "(Exception):\n    \"\"\"Raised for Smithy service error "
_context <<< (error.name)
_context << ".\"\"\"\n\n    def __init__(self, payload: "
_context <<< (error.name)
_context << """ | None = None) -> None:
        self.payload = payload
"""
}
  }
}
