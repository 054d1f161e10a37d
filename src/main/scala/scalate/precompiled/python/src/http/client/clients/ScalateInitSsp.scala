package scalate.precompiled.python.src.http.client.clients

import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.HttpInputMemberBinding
import com.jacoby6000.smithplates.http.model.HttpOperation
import com.jacoby6000.smithplates.http.model.HttpOperationBodyBinding
import com.jacoby6000.smithplates.http.model.HttpProblemBinding
import com.jacoby6000.smithplates.http.model.HttpService
import com.jacoby6000.smithplates.http.model.HttpServiceError
import com.jacoby6000.smithplates.http.model.HttpStructureMember
import com.jacoby6000.smithplates.http.model.HttpTimestampFormat
import com.jacoby6000.smithplates.http.model.HttpUnionMember
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import org.fusesource.scalate._

class ScalateInitSsp extends Template {
  def render(context: org.fusesource.scalate.RenderContext): Unit = {
    ScalateInitSsp.renderTemplate(context)
  }
}

object ScalateInitSsp {
  def renderTemplate(
    renderContext: org.fusesource.scalate.RenderContext
  ): Unit = {
    import renderContext._
    val context = renderContext.attribute[org.fusesource.scalate.RenderContext]("context")
    def snakeCase(name: String): String =
      name
        .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
        .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
        .toLowerCase

    def pythonTypeName(typeName: String): String =
      if (typeName.startsWith("List[")) {
        val inner = typeName.substring(5, typeName.length - 1)
        s"list[${pythonTypeName(inner)}]"
      } else if (typeName.startsWith("Map[String, ")) {
        val inner = typeName.substring(12, typeName.length - 1)
        s"dict[str, ${pythonTypeName(inner)}]"
      } else
        typeName match {
          case "String"     => "str"
          case "Boolean"    => "bool"
          case "Integer"    => "int"
          case "Long"       => "int"
          case "BigInteger" => "int"
          case "Float"      => "float"
          case "Double"     => "float"
          case "BigDecimal" => "Decimal"
          case "Timestamp"  => "datetime"
          case "Blob"       => "bytes"
          case "Document"   => "object"
          case "Unit"       => "None"
          case other        => other
        }

    def pythonStringLiteral(value: String): String =
      "\"" + value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
        .replace("\r", "\\n") + "\""

    def pythonMultilineStringLiteral(value: String): String =
      "\"\"\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\"\""

    def pythonOptionalStringLiteral(value: Option[String]): String =
      value match {
        case None => "None"
        case Some(value) if value.contains('\n') || value.length > 100 => pythonMultilineStringLiteral(value)
        case Some(value) => pythonStringLiteral(value)
      }

    def operationMethodName(operationName: String): String =
      snakeCase(operationName)

    def apiModuleName(tag: String): String =
      s"${tag}_api"

    def protocolClassName(tag: String): String =
      tag
        .split("[_\\-]+")
        .filter(_.nonEmpty)
        .map(segment => segment.head.toUpper + segment.tail)
        .mkString + "ApiServiceProtocol"

    def routerImportAlias(moduleName: String): String =
      moduleName
        .split("_")
        .filter(_.nonEmpty)
        .map(segment => segment.head.toUpper + segment.tail)
        .mkString + "Router"

    def modelsPackageName(packageName: String): String =
      s"${packageName}.models"

    def modelTypePackageName(ctx: HttpCodegenTemplateView, typeName: String): String =
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)

    def modelTypeImportModule(ctx: HttpCodegenTemplateView, typeName: String): String =
      s"${modelTypePackageName(ctx, typeName)}.${snakeCase(typeName)}"

    def serviceErrorExceptionName(errorName: String): String =
      s"${errorName}ApiError"

    def serviceErrorHandlerName(errorName: String): String =
      s"handle_${snakeCase(errorName)}_api_error"

    def serviceErrorRegistrationName(errorName: String): String =
      s"on_${snakeCase(errorName)}_api_error"

    def serviceErrorUsesProblem(error: HttpServiceError): Boolean =
      error.problemBinding.isDefined

    def serviceErrorsNeedProblemImport(service: HttpService): Boolean =
      service.serviceErrors.exists(_.problemBinding.isDefined)

    def problemBindingDefaultDetailLiteral(binding: HttpProblemBinding): String =
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")

    def httpMemberPythonType(typeName: String, timestampFormat: Option[HttpTimestampFormat]): String =
      if (typeName == "Timestamp")
        timestampFormat match {
          case Some(HttpTimestampFormat.EpochSeconds) => "float"
          case Some(HttpTimestampFormat.HttpDate) => "str"
          case _ => "datetime"
        }
      else pythonTypeName(typeName)

    def httpMemberTypeAnnotation(
      typeName: String,
      timestampFormat: Option[HttpTimestampFormat],
      required: Boolean
    ): String =
      if (required) httpMemberPythonType(typeName, timestampFormat)
      else s"${httpMemberPythonType(typeName, timestampFormat)} | None"

    def fastapiParameterBinding(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String = {
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel =>
          val memberName = snakeCase(member.name)
          val pathAlias =
            if (memberName == member.name) ""
            else s", alias=${"\""}${member.name}${"\""}"
          if (member.required) s"Path(...${pathAlias})"
          else s"Path(None${pathAlias})"
        case HttpInputMemberBinding.Query(queryName) =>
          if (member.required) s"Query(..., alias=${"\""}$queryName${"\""})"
          else s"Query(None, alias=${"\""}$queryName${"\""})"
        case HttpInputMemberBinding.Header(headerName) =>
          if (member.required) s"Header(..., alias=${"\""}$headerName${"\""})"
          else s"Header(None, alias=${"\""}$headerName${"\""})"
        case _: HttpInputMemberBinding.Payload =>
          if (member.required) "Body(...)"
          else "Body(None)"
      }
    }

    def isRouteParameter(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.Payload => false
        case _ => true
      }

    def operationHasBody(operation: HttpOperation): Boolean =
      operation.bodyBinding != HttpOperationBodyBinding.None

    def routeGroupHasBody(operations: List[HttpOperation]): Boolean =
      operations.exists(operationHasBody)

    def documentBodyInputShape(operation: HttpOperation) =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.Document(inputShape) => Some(inputShape)
        case _ => None
      }

    def bodyBindingMembers(operation: HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.Members(members) => members
        case _ => Nil
      }

    def documentBodyRequired(operation: HttpOperation): Boolean =
      operation.inputMembers.exists(_.required)

    def operationBodyModelNames(operation: HttpOperation): List[String] =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.Document(inputShape) =>
          List(inputShape.getName)
        case HttpOperationBodyBinding.Members(members) =>
          members
            .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
            .map(_.typeName)
            .distinct
        case _ => Nil
      }

    def operationImportedModelNames(operation: HttpOperation, service: HttpService): List[String] = {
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
              if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName)
              else Nil
            referenced ++ direct
          }
      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }

    def bodyParameterBinding(required: Boolean): String =
      if (required) "Body(...)"
      else "Body(None)"

    def operationCallArgumentList(operation: HttpOperation): List[String] = {
      val routeArgs =
        operation.inputMembers
          .filter(isRouteParameter)
          .map { member =>
            val memberName = snakeCase(member.name)
            s"$memberName=$memberName"
          }
      val bodyArgs =
        operation.bodyBinding match {
          case HttpOperationBodyBinding.Document(inputShape) =>
            val paramName = snakeCase(inputShape.getName)
            List(s"$paramName=$paramName")
          case HttpOperationBodyBinding.Members(members) =>
            members.map { member =>
              val memberName = snakeCase(member.name)
              s"$memberName=$memberName"
            }
          case _ => Nil
        }
      routeArgs ++ bodyArgs
    }

    def operationCallArguments(operation: HttpOperation): String =
      operationCallArgumentList(operation).mkString(", ")

    def operationServiceCallExpression(routeGroupTag: String, operation: HttpOperation): String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if (args.length <= 2) s"await ${target}(${operationCallArguments(operation)})"
      else s"await ${target}(\n            ${args.mkString(",\n            ")},\n        )"
    }

    def responseTypeName(operation: HttpOperation): String =
      operation.responseBinding.successVariant match {
        case None => "None"
        case Some(variant) if variant.variantTypeName == "__empty__" => "None"
        case Some(variant) => variant.variantTypeName
      }

    def operationProtocolReturnType(operation: HttpOperation): String = {
      val hasEmptySuccess =
        operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")
      val types =
        operation.responseBinding.allVariants
          .map(_.variantTypeName)
          .filterNot(_ == "__empty__")
          .distinct
      val allTypes = if (hasEmptySuccess) types :+ "None" else types
      allTypes match {
        case Nil => "None"
        case _ => allTypes.mkString(" | ")
      }
    }

    def responseVariantMediaType(mediaType: Option[String]): String =
      mediaType.map(value => s"'${value}'").getOrElse("None")

    def pythonTupleOfPairs(pairs: List[(String, String)]): String =
      pairs match {
        case Nil => "()"
        // A one-element Python tuple needs a trailing comma.
        case (a, b) :: Nil => s"((${"\""}$a${"\""}, ${"\""}$b${"\""}),)"
        case _ =>
          pairs
            .map {
              case (left, right) => s"(${"\""}$left${"\""}, ${"\""}$right${"\""})"
            }
            .mkString("(", ", ", ")")
      }

    def responseVariantHeaderBindings(headerBindings: List[(String, String)]): String =
      pythonTupleOfPairs(headerBindings)

    def responseVariantStaticHeaders(staticHeaders: List[(String, String)]): String =
      pythonTupleOfPairs(staticHeaders)

    def structureMemberPythonType(member: HttpStructureMember): String =
      httpMemberPythonType(member.typeName, member.timestampFormat)

    def unionVariantTypeName(unionName: String, memberName: String): String =
      s"${unionName}${memberName.capitalize}"

    def unionTypeAlias(unionName: String, memberNames: Seq[String]): String =
      memberNames
        .map(memberName => unionVariantTypeName(unionName, memberName))
        .mkString(" | ")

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
      tag
        .split("[_\\-]+")
        .filter(_.nonEmpty)
        .map(segment => segment.head.toUpper + segment.tail)
        .mkString + "ApiClient"

    def clientModuleName(tag: String): String =
      s"${tag}_client"

    def isPathLabelMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.PathLabel => true
        case _ => false
      }

    def isHeaderMember(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): Boolean =
      member.binding match {
        case _: HttpInputMemberBinding.Header => true
        case _ => false
      }

    def clientRequestUrlExpression(operation: HttpOperation): String = {
      val pathMembers = operation.inputMembers.filter(isPathLabelMember)
      val interpolatedUri = pathMembers.foldLeft(operation.uri) {
        case (uri, member) =>
          uri.replace(s"{${member.name}}", s"{${snakeCase(member.name)}}")
      }

      s"${"f\""}{self._base_url}${interpolatedUri}${"\""}"
    }

    def clientHeaderMembers(operation: HttpOperation): List[com.jacoby6000.smithplates.http.model.HttpOperationInputMember] =
      operation.inputMembers.filter(isHeaderMember)

    def clientHeaderBindingName(member: com.jacoby6000.smithplates.http.model.HttpOperationInputMember): String =
      member.binding match {
        case HttpInputMemberBinding.Header(headerName) => headerName
        case _ => member.name
      }

    def clientRequestHeadersBlock(operation: HttpOperation): String = {
      val headerMembers = clientHeaderMembers(operation)
      if (headerMembers.isEmpty) {
        "        headers: dict[str, str] | None = None"
      } else {
        val assignmentLines =
          headerMembers.map { member =>
            val headerName = clientHeaderBindingName(member)
            val paramName = snakeCase(member.name)
            if (member.required) {
              s"        headers[${"\""}$headerName${"\""}] = str($paramName)"
            } else {
              s"""        if $paramName is not None:
            |            headers[${"\""}$headerName${"\""}] = str($paramName)""".stripMargin
            }
          }

        ("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n")
      }
    }

    def clientRequestJsonArgument(operation: HttpOperation): String =
      operation.bodyBinding match {
        case HttpOperationBodyBinding.None =>
          ""
        case HttpOperationBodyBinding.Document(inputShape) =>
          val paramName = snakeCase(inputShape.getName)
          s", json=${paramName}.model_dump(mode=${"\""}json${"\""}, exclude_none=True)"
        case HttpOperationBodyBinding.Members(members) =>
          if (members.size == 1) {
            val member = members.head
            if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
              s", json=${snakeCase(member.name)}.model_dump(mode=${"\""}json${"\""}, exclude_none=True)"
            } else {
              s", json=${snakeCase(member.name)}"
            }
          } else {
            val entries =
              members
                .map(member => s"${"\""}${member.name}${"\""}: ${snakeCase(member.name)}")
                .mkString(", ")
            s", json={$entries}"
          }
      }

    def clientMethodParameters(operation: HttpOperation): List[String] = {
      val routeParams =
        operation.inputMembers
          .filter(isRouteParameter)
          .map { member =>
            s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
          }

      val bodyParams =
        operation.bodyBinding match {
          case HttpOperationBodyBinding.Document(inputShape) =>
            List(s"${snakeCase(inputShape.getName)}: ${inputShape.getName}")
          case HttpOperationBodyBinding.Members(members) =>
            members.map { member =>
              s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
            }
          case _ =>
            Nil
        }

      routeParams ++ bodyParams
    }

    def clientMethodReturnType(operation: HttpOperation): String =
      operationProtocolReturnType(operation)

    renderContext << ("# Generated by smithplates HTTP codegen. Do not edit." + "\n")
  }
}
