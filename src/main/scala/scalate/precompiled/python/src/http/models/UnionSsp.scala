package scalate.precompiled.python.src.http.models

import org.fusesource.scalate.RenderContext

object UnionSsp {
  def render(context: RenderContext): Unit = {
    def snakeCase(name: String): String = {
      name
        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
        .toLowerCase
    }

    def pythonTypeName(typeName: String): String = {
      if (typeName.startsWith("List[")) {
        val inner = typeName.substring(5, typeName.length - 1)
        s"list[${pythonTypeName(inner)}]"
      } else if (typeName.startsWith("Map[String, ")) {
        val inner = typeName.substring("Map[String, ".length, typeName.length - 1)
        s"dict[str, ${pythonTypeName(inner)}]"
      } else typeName match {
        case "String" => "str"
        case "Integer" => "int"
        case "Long" => "int"
        case "Float" => "float"
        case "Double" => "float"
        case "Boolean" => "bool"
        case "Blob" => "bytes"
        case "Timestamp" => "datetime"
        case "Document" => "object"
        case "BigInteger" => "int"
        case "BigDecimal" => "Decimal"
        case "Unit" => "None"
        case other => other
      }
    }
    def pythonStringLiteral(value: String): String =
      "\"" + value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n") + "\""
    def pythonMultilineStringLiteral(value: String): String =
      "\"\"\"" + value + "\"\"\""
    def pythonOptionalStringLiteral(value: Option[String]): String =
      value match {
        case None => "None"
        case Some(text) if text.contains('\n') || text.length > 100 => pythonMultilineStringLiteral(text)
        case Some(text) => pythonStringLiteral(text)
      }

    def operationMethodName(operationName: String): String = snakeCase(operationName)

    def apiModuleName(tag: String): String = s"${tag}_api"

    def protocolClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiServiceProtocol"

    def routerImportAlias(moduleName: String): String =
      moduleName.split("_").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "Router"

    def modelsPackageName(packageName: String): String = s"$packageName.models"

    def modelTypePackageName(context: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String =
      context.typePackageNames.getOrElse(typeName, context.modelsPackageName)

    def modelTypeImportModule(context: com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView, typeName: String): String =
      s"${modelTypePackageName(context, typeName)}.${snakeCase(typeName)}"

    def serviceErrorExceptionName(errorName: String): String = s"${errorName}ApiError"

    def serviceErrorHandlerName(errorName: String): String = s"handle_${snakeCase(errorName)}_api_error"

    def serviceErrorRegistrationName(errorName: String): String = s"on_${snakeCase(errorName)}_api_error"

    def serviceErrorUsesProblem(error: com.jacoby6000.smithplates.http.model.HttpServiceError): Boolean =
      error.problemBinding.isDefined

    def serviceErrorsNeedProblemImport(service: com.jacoby6000.smithplates.http.model.HttpService): Boolean =
      service.serviceErrors.exists(_.problemBinding.isDefined)

    def problemBindingDefaultDetailLiteral(binding: com.jacoby6000.smithplates.http.model.HttpProblemBinding): String =
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

    def httpMemberPythonType(
        typeName: String,
        timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat]
    ): String =
      if (typeName == "Timestamp") {
        timestampFormat match {
          case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.EpochSeconds) => "float"
          case Some(com.jacoby6000.smithplates.http.model.HttpTimestampFormat.HttpDate) => "str"
          case _ => pythonTypeName(typeName)
        }
      } else pythonTypeName(typeName)

    def httpMemberTypeAnnotation(
        typeName: String,
        timestampFormat: Option[com.jacoby6000.smithplates.http.model.HttpTimestampFormat],
        required: Boolean
    ): String = {
      val baseType = httpMemberPythonType(typeName, timestampFormat)
      if (required) baseType else s"$baseType | None"
    }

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

    def isRouteParameter(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: com.jacoby6000.smithplates.http.model.HttpInputMemberBinding.Payload => false
        case _ => true
      }

    def operationHasBody(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
      operation.bodyBinding match {
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => false
        case _ => true
      }
    def routeGroupHasBody(operations: List[com.jacoby6000.smithplates.http.model.HttpOperation]): Boolean =
      operations.exists(operationHasBody)

    def documentBodyInputShape(operation: com.jacoby6000.smithplates.http.model.HttpOperation) =
      operation.bodyBinding match {
        case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document => Some(body.inputShape)
        case _ => None
      }

    def bodyBindingMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation) =
      operation.bodyBinding match {
        case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members => body.members
        case _ => Nil
      }

    def documentBodyRequired(operation: com.jacoby6000.smithplates.http.model.HttpOperation): Boolean =
      operation.inputMembers.exists(_.required)

    def operationBodyModelNames(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] =
      operation.bodyBinding match {
        case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
          List(body.inputShape.getName)
        case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
          body.members
            .filter(member => com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            .map(_.typeName)
            .distinct
        case _ => Nil
      }

    def operationImportedModelNames(
        operation: com.jacoby6000.smithplates.http.model.HttpOperation,
        service: com.jacoby6000.smithplates.http.model.HttpService
    ): List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames = service.unions.map(_.name).toSet
      val enumNames = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes =
        operation.responseBinding.allVariants
          .map(_.variantTypeName)
          .filterNot(_ == "__empty__")
      val inputMemberModelTypes =
        (operation.inputMembers ++ bodyBindingMembers(operation))
          .flatMap { member =>
            val referenced =
              com.jacoby6000.smithplates.http.HttpModelTypeNames.referencedModelTypeNames(
                member.typeName,
                structureNames,
                unionNames,
                enumNames
              )
            val direct =
              if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
                List(member.typeName)
              else Nil
            referenced ++ direct
          }
      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }

    def bodyParameterBinding(required: Boolean): String = if (required) "Body(...)" else "Body(None)"

    def operationCallArgumentList(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
      val routeArgs =
        operation.inputMembers.filter(isRouteParameter).map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
      val bodyArgs =
        operation.bodyBinding match {
          case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
            val paramName = snakeCase(body.inputShape.getName)
            List(s"$paramName=$paramName")
          case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
            body.members.map(member => s"${snakeCase(member.name)}=${snakeCase(member.name)}")
          case _ => Nil
        }
      routeArgs ++ bodyArgs
    }

    def operationCallArguments(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operationCallArgumentList(operation).mkString(", ")

    def operationServiceCallExpression(
        routeGroupTag: String,
        operation: com.jacoby6000.smithplates.http.model.HttpOperation
    ): String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if (args.length <= 2) {
        s"await $target(${operationCallArguments(operation)})"
      } else {
        s"await $target(\n            ${args.mkString(",\n            ")},\n        )"
      }
    }

    def responseTypeName(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operation.responseBinding.successVariant match {
        case None => "None"
        case Some(variant) if variant.variantTypeName == "__empty__" => "None"
        case Some(variant) => variant.variantTypeName
      }

    def operationProtocolReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String = {
      val hasEmptySuccess = operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types =
        operation.responseBinding.allVariants
          .map(_.variantTypeName)
          .filterNot(_ == "__empty__")
          .distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types
      if (allTypes.isEmpty) "None"
      else allTypes.mkString(" | ")
    }

    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => s"'$value'").getOrElse("None")

    def pythonTupleOfPairs(pairs: List[(String, String)]): String =
      pairs match {
        case Nil => "()"
        case (left, right) :: Nil => s"((\"$left\", \"$right\"),)"
        case values => values.map { case (left, right) => s"(\"$left\", \"$right\")" }.mkString("(", ", ", ")")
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
      memberNames.map(memberName => unionVariantTypeName(unionName, memberName)).mkString(" | ")

    def unionMemberPythonType(member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String = {
      httpMemberPythonType(member.typeName, member.timestampFormat)
    }

    def unionMemberTypeNameCollidesWithVariant(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): Boolean =
      unionVariantTypeName(unionName, member.name) == member.typeName

    def unionImportedTypeAlias(typeName: String, unionName: String, members: Seq[com.jacoby6000.smithplates.http.model.HttpUnionMember]): String =
      if (members.exists(member => member.typeName == typeName && unionMemberTypeNameCollidesWithVariant(unionName, member))) s"${typeName}Shape" else typeName

    def unionMemberAnnotatedTypeName(unionName: String, member: com.jacoby6000.smithplates.http.model.HttpUnionMember): String =
      if (unionMemberTypeNameCollidesWithVariant(unionName, member)) s"${member.typeName}Shape" else unionMemberPythonType(member)

    def clientClassName(tag: String): String =
      tag.split("[_\\-]+").filter(_.nonEmpty).map(segment => s"${segment.head.toUpper}${segment.tail}").mkString + "ApiClient"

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
      val interpolatedUri =
        pathMembers.foldLeft(operation.uri) { (uri, member) =>
          uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
        }
      s"f\"{self._base_url}$interpolatedUri\""
    }

    def clientHeaderMembers(operation: com.jacoby6000.smithplates.http.model.HttpOperation) =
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
        val assignmentLines =
          headerMembers.map { member =>
            val headerName = clientHeaderBindingName(member)
            val paramName = snakeCase(member.name)
            if (member.required) {
              s"""        headers["$headerName"] = str($paramName)"""
            } else {
              s"""        if $paramName is not None:
                  |            headers["$headerName"] = str($paramName)""".stripMargin
            }
          }
        (Vector("        headers: dict[str, str] = {}") ++ assignmentLines).mkString("\n")
      }
    }

    def clientRequestJsonArgument(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operation.bodyBinding match {
        case com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.None => ""
        case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
          val paramName = snakeCase(body.inputShape.getName)
          s""", json=$paramName.model_dump(mode="json", exclude_none=True)"""
        case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
          if (body.members.size == 1) {
            val member = body.members.head
            if (com.jacoby6000.smithplates.http.HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
              s""", json=${snakeCase(member.name)}.model_dump(mode="json", exclude_none=True)"""
            } else {
              s""", json=${snakeCase(member.name)}"""
            }
          } else {
            val entries = body.members.map(member => s""""${member.name}": ${snakeCase(member.name)}""").mkString(", ")
            s", json={$entries}"
          }
      }

    def clientMethodParameters(operation: com.jacoby6000.smithplates.http.model.HttpOperation): List[String] = {
      val routeParams =
        operation.inputMembers.filter(isRouteParameter).map { member =>
          s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
        }
      val bodyParams =
        operation.bodyBinding match {
          case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Document =>
            List(s"${snakeCase(body.inputShape.getName)}: ${body.inputShape.getName}")
          case body: com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding.Members =>
            body.members.map { member =>
              s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
            }
          case _ => Nil
        }
      routeParams ++ bodyParams
    }

    def clientMethodReturnType(operation: com.jacoby6000.smithplates.http.model.HttpOperation): String =
      operationProtocolReturnType(operation)

    // Declared template attribute; read so a missing value fails like the other attributes.
    val renderContext = context.attribute[RenderContext]("context")
    val union = context.attribute[com.jacoby6000.smithplates.http.model.HttpUnion]("union")
    val packageName = context.attribute[String]("packageName")
    val importTypeNames = context.attribute[List[String]]("importTypeNames")
    val needsDatetimeImport = context.attribute[Boolean]("needsDatetimeImport")
    val needsDecimalImport = context.attribute[Boolean]("needsDecimalImport")
        context << """# Generated by smithplates HTTP codegen. Do not edit.

from __future__ import annotations

from typing import TypedDict
"""
        if (needsDatetimeImport) {
          context << """from datetime import datetime
"""
        }
        if (needsDecimalImport) {
          context << """from decimal import Decimal
"""
        }
        for (typeName <- importTypeNames) {
          val importAlias = unionImportedTypeAlias(typeName, union.name, union.members)
          if (importAlias == typeName) {
            context << """from """
            context <<< packageName
            context << """."""
            context <<< snakeCase(typeName)
            context << """ import """
            context <<< typeName
            context << """
"""
          } else {
            context << """from """
            context <<< packageName
            context << """."""
            context <<< snakeCase(typeName)
            context << """ import """
            context <<< typeName
            context << """ as """
            context <<< importAlias
            context << """
"""
          }
        }
        context << """

"""
        for (member <- union.members) {
          context << """class """
          context <<< unionVariantTypeName(union.name, member.name)
          context << """(TypedDict):
    """
          context <<< member.name
          context << """: """
          context <<< unionMemberAnnotatedTypeName(union.name, member)
          context << """

"""
        }
        context <<< union.name
        context << """ = """
        context <<< unionTypeAlias(union.name, union.members.map(_.name))
        context << """
"""
  }
}
