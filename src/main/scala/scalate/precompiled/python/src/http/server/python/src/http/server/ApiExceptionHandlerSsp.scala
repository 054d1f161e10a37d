package scalate.precompiled.python.src.http.server.python.src.http.server
import com.jacoby6000.smithplates.http.HttpModelTypeNames
import com.jacoby6000.smithplates.http.HttpSmithyTypeResolver
import com.jacoby6000.smithplates.http.model.*
import com.jacoby6000.smithplates.http.service.renderer.HttpCodegenTemplateView
import org.fusesource.scalate._

object ApiExceptionHandlerSsp {
  def render(_context: RenderContext): Unit = {
    val context = _context.attribute[RenderContext]("context")
    val ctx = _context.attribute[HttpCodegenTemplateView]("ctx")
    
def snakeCase(name:String):String = {
      name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").toLowerCase
    }
def pythonTypeName(typeName:String):String = {
      _root_.scala.Predef.locally {
          if (typeName.startsWith("List[")) {
            val inner = typeName.substring(5, typeName.length - 1)
            "list[" + pythonTypeName(inner) + "]"
          } else {
            _root_.scala.Predef.locally {
                if (typeName.startsWith("Map[String, ")) {
                  val inner = typeName.substring(12, typeName.length - 1)
                  "dict[str, " + pythonTypeName(inner) + "]"
                } else {
                  typeName match {
                    case "String"                   => "str"
                    case "Integer"                  => "int"
                    case "Blob"                     => "bytes"
                    case "Long"                     => "int"
                    case "Unit"                     => "None"
                    case "Float"                    => "float"
                    case "Document"                 => "object"
                    case "BigDecimal"               => "Decimal"
                    case "Boolean"                  => "bool"
                    case "BigInteger"               => "int"
                    case "Double"                   => "float"
                    case "Timestamp"                => "datetime"
                    case other                      => other
                  }
                }
              }
            
          }
        }
      
    }
def pythonStringLiteral(value:String):String = {
      "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n") + "\""
    }
def pythonMultilineStringLiteral(value:String):String = {
      "\"\"\"" + value + "\"\"\""
    }
def pythonOptionalStringLiteral(value:Option[String]):String = {
      _root_.scala.Predef.locally {
          value match {
            case None =>
              "None"
            
            case Some(text) =>
              _root_.scala.Predef.locally {
                  if (text.contains('\n') || text.length > 100) {
                    pythonMultilineStringLiteral(text)
                  } else {
                    pythonStringLiteral(text)
                  }
                }
              
          }
        }
      
    }
def operationMethodName(operationName:String):String = {
      snakeCase(operationName)
    }
def apiModuleName(tag:String):String = {
      tag + "_api"
    }
def protocolClassName(tag:String):String = {
      val segments = tag.split("[_\\-]+").filter(_.nonEmpty)
      segments.map(segment => segment.head.toUpper + segment.tail).mkString + "ApiServiceProtocol"
    }
def routerImportAlias(moduleName:String):String = {
      val segments = moduleName.split("_").filter(_.nonEmpty)
      segments.map(segment => segment.head.toUpper + segment.tail).mkString + "Router"
    }
def modelsPackageName(packageName:String):String = {
      packageName + ".models"
    }
def modelTypePackageName(ctx:HttpCodegenTemplateView, typeName:String):String = {
      ctx.typePackageNames.getOrElse(typeName, ctx.modelsPackageName)
    }
def modelTypeImportModule(ctx:HttpCodegenTemplateView, typeName:String):String = {
      modelTypePackageName(ctx, typeName) + "." + snakeCase(typeName)
    }
def serviceErrorExceptionName(errorName:String):String = {
      errorName + "ApiError"
    }
def serviceErrorHandlerName(errorName:String):String = {
      "handle_" + snakeCase(errorName) + "_api_error"
    }
def serviceErrorRegistrationName(errorName:String):String = {
      "on_" + snakeCase(errorName) + "_api_error"
    }
def serviceErrorUsesProblem(error:HttpServiceError):Boolean = {
      error.problemBinding.isDefined
    }
def serviceErrorsNeedProblemImport(service:HttpService):Boolean = {
      service.serviceErrors.exists(_.problemBinding.isDefined)
    }
def problemBindingDefaultDetailLiteral(binding:HttpProblemBinding):String = {
      binding.defaultDetail.map(pythonStringLiteral).getOrElse("None")
    }
def httpMemberPythonType(typeName:String, timestampFormat:Option[HttpTimestampFormat]):String = {
      _root_.scala.Predef.locally {
          if (typeName == "Timestamp") {
            _root_.scala.Predef.locally {
                timestampFormat match {
                  case Some(HttpTimestampFormat.EpochSeconds) =>
                    "float"
                  
                  case Some(HttpTimestampFormat.HttpDate) =>
                    "str"
                  
                  case _ =>
                    "datetime"
                  
                }
              }
            
          } else {
            pythonTypeName(typeName)
          }
        }
      
    }
def httpMemberTypeAnnotation(typeName:String, timestampFormat:Option[HttpTimestampFormat], required:Boolean):String = {
      _root_.scala.Predef.locally {
          if (required) {
            httpMemberPythonType(typeName, timestampFormat)
          } else {
            httpMemberPythonType(typeName, timestampFormat) + " | None"
          }
        }
      
    }
def fastapiParameterBinding(member:HttpOperationInputMember):String = {
      _root_.scala.Predef.locally {
          member.binding match {
            case HttpInputMemberBinding.PathLabel(_) =>
              _root_.scala.Predef.locally {
                  val pathAlias = if (snakeCase(member.name) == member.name) "" else s", alias=\"${member.name}\""
                  if (member.required) {
                    "Path(..." + pathAlias + ")"
                  } else {
                    "Path(None" + pathAlias + ")"
                  }
                }
              
            
            case HttpInputMemberBinding.Query(queryName) =>
              _root_.scala.Predef.locally {
                  if (member.required) {
                    "Query(..., alias=\"" + queryName + "\")"
                  } else {
                    "Query(None, alias=\"" + queryName + "\")"
                  }
                }
              
            
            case HttpInputMemberBinding.Header(headerName) =>
              _root_.scala.Predef.locally {
                  if (member.required) {
                    "Header(..., alias=\"" + headerName + "\")"
                  } else {
                    "Header(None, alias=\"" + headerName + "\")"
                  }
                }
              
            
            case _: HttpInputMemberBinding.Payload =>
              _root_.scala.Predef.locally {
                  if (member.required) {
                    "Body(...)"
                  } else {
                    "Body(None)"
                  }
                }
              
            
          }
        }
      
    }
def isRouteParameter(member:HttpOperationInputMember):Boolean = {
      member.binding match {
          case _: HttpInputMemberBinding.Payload =>
            _root_.scala.Predef.locally {
              false
            }
          case _ =>
            _root_.scala.Predef.locally {
              true
            }
        }
      
    }
def operationHasBody(operation:HttpOperation):Boolean = {
      operation.bodyBinding != HttpOperationBodyBinding.None
    }
def routeGroupHasBody(operations:List[HttpOperation]):Boolean = {
      operations.exists(operationHasBody)
    }
def documentBodyInputShape(operation:HttpOperation):Option[software.amazon.smithy.model.shapes.ShapeId] = {
      operation.bodyBinding match {
          case HttpOperationBodyBinding.Document(inputShape) =>
            _root_.scala.Predef.locally {
              Some(inputShape)
            }
          case _ =>
            _root_.scala.Predef.locally {
              None
            }
        }
      
    }
def bodyBindingMembers(operation:HttpOperation):List[HttpOperationInputMember] = {
      operation.bodyBinding match {
          case members: HttpOperationBodyBinding.Members =>
            _root_.scala.Predef.locally {
              members.members
            }
          case _ =>
            _root_.scala.Predef.locally {
              Nil
            }
        }
      
    }
def documentBodyRequired(operation:HttpOperation):Boolean = {
      operation.inputMembers.exists(_.required)
    }
def operationBodyModelNames(operation:HttpOperation):List[String] = {
      operation.bodyBinding match {
          case HttpOperationBodyBinding.Document(inputShape) =>
            _root_.scala.Predef.locally {
              List(inputShape.getName)
            }
          case HttpOperationBodyBinding.Members(members) =>
            _root_.scala.Predef.locally {
              members
                .filter(member => HttpSmithyTypeResolver.isStructureTypeName(member.typeName))
                .map(_.typeName)
                .distinct
            }
          case _ =>
            _root_.scala.Predef.locally {
              Nil
            }
        }
      
    }
def operationImportedModelNames(operation:HttpOperation, service:HttpService):List[String] = {
      val structureNames = service.structures.map(_.name).toSet
      val unionNames     = service.unions.map(_.name).toSet
      val enumNames      = (service.stringEnums.map(_.name) ++ service.intEnums.map(_.name)).toSet
      val variantTypes = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")

      val inputMemberModelTypes =
        (operation.inputMembers ++ bodyBindingMembers(operation)).flatMap { member =>
          val referenced =
            HttpModelTypeNames.referencedModelTypeNames(member.typeName, structureNames, unionNames, enumNames)
          val direct =
            if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) List(member.typeName) else Nil
          referenced ++ direct
        }

      (operationBodyModelNames(operation) ++ variantTypes ++ inputMemberModelTypes).distinct.sorted
    }
def bodyParameterBinding(required:Boolean):String = {
      _root_.scala.Predef.locally {
          if (required) {
            "Body(...)"
          } else {
            "Body(None)"
          }
        }
      
    }
def operationCallArgumentList(operation:HttpOperation):List[String] = {
      val routeArgs = operation.inputMembers.filter(isRouteParameter).map { member =>
          s"${snakeCase(member.name)}=${snakeCase(member.name)}"
        }
      val bodyArgs = operation.bodyBinding match {
            case HttpOperationBodyBinding.Document(inputShape) =>
              _root_.scala.Predef.locally {
                  val paramName = snakeCase(inputShape.getName)
                  List(s"$paramName=$paramName")
                }
              
            case HttpOperationBodyBinding.Members(members) =>
              _root_.scala.Predef.locally {
                  members.map { member =>
                    s"${snakeCase(member.name)}=${snakeCase(member.name)}"
                  }
                }
              
            case _ =>
              _root_.scala.Predef.locally {
                  Nil
                }
              
          }
      routeArgs ++ bodyArgs
    }
def operationCallArguments(operation:HttpOperation):String = {
      operationCallArgumentList(operation).mkString(", ")
    }
def operationServiceCallExpression(routeGroupTag:String, operation:HttpOperation):String = {
      val args = operationCallArgumentList(operation)
      val target = s"services.${apiModuleName(routeGroupTag)}.${operationMethodName(operation.name)}"
      if (args.length <= 2) {
        s"await $target(${operationCallArguments(operation)})"
      } else {
        val argumentLines = args.mkString(",\n            ")
        s"await $target(\n            $argumentLines,\n        )"
      }
    }
def responseTypeName(operation:HttpOperation):String = {
      _root_.scala.Predef.locally {
          operation.responseBinding.successVariant match {
            case None =>
              "None"
            
            case Some(variant) =>
              _root_.scala.Predef.locally {
                  if (variant.variantTypeName == "__empty__") {
                    "None"
                  } else {
                    variant.variantTypeName
                  }
                }
              
          }
        }
      
    }
def operationProtocolReturnType(operation:HttpOperation):String = {
      val hasEmptySuccess =
        operation.responseBinding.successVariant.exists(_.variantTypeName == "__empty__")

      val types = operation.responseBinding.allVariants
        .map(_.variantTypeName)
        .filterNot(_ == "__empty__")
        .distinct

      val allTypes =
        if (hasEmptySuccess) types :+ "None" else types

      if (allTypes.isEmpty) "None"
      else allTypes.mkString(" | ")
    }
def responseVariantMediaType(mediaType:Option[String]):String = {
      mediaType.map("'" + _ + "'").getOrElse("None")
    }
def pythonTupleOfPairs(pairs:List[(String,String)]):String = {
      _root_.scala.Predef.locally {
          pairs match {
            case Nil =>
              "()"
            
            case (a, b) :: Nil =>
              _root_.scala.Predef.locally {
                  "((\"" + a + "\", \"" + b + "\"),)"
                }
              
            
            case _ =>
              _root_.scala.Predef.locally {
                  pairs
                    .map { case (left, right) => "(\"" + left + "\", \"" + right + "\")" }
                    .mkString("(", ", ", ")")
                }
              
            
          }
        }
      
    }
def responseVariantHeaderBindings(headerBindings:List[(String,String)]):String = {
      pythonTupleOfPairs(headerBindings)
    }
def responseVariantStaticHeaders(staticHeaders:List[(String,String)]):String = {
      pythonTupleOfPairs(staticHeaders)
    }
def structureMemberPythonType(member:HttpStructureMember):String = {
      httpMemberPythonType(member.typeName, member.timestampFormat)
    }
def unionVariantTypeName(unionName:String, memberName:String):String = {
      unionName + memberName.capitalize
    }
def unionTypeAlias(unionName:String, memberNames:Seq[String]):String = {
      memberNames
        .map(memberName => unionVariantTypeName(unionName, memberName))
        .mkString(" | ")
    }
def unionMemberPythonType(member:HttpUnionMember):String = {
      httpMemberPythonType(member.typeName, member.timestampFormat)
    }
def unionMemberTypeNameCollidesWithVariant(unionName:String, member:HttpUnionMember):Boolean = {
      unionVariantTypeName(unionName, member.name) == member.typeName
    }
def unionImportedTypeAlias(typeName:String, unionName:String, members:Seq[HttpUnionMember]):String = {
      _root_.scala.Predef.locally {
          if (members.exists(member => unionMemberTypeNameCollidesWithVariant(unionName, member))) {
            typeName + "Shape"
          } else {
            typeName
          }
        }
      
    }
def unionMemberAnnotatedTypeName(unionName:String, member:HttpUnionMember):String = {
      _root_.scala.Predef.locally {
          if (unionMemberTypeNameCollidesWithVariant(unionName, member)) {
            member.typeName + "Shape"
          } else {
            unionMemberPythonType(member)
          }
        }
      
    }
def clientClassName(tag:String):String = {
      val segments = tag.split("[_\\-]+").filter(_.nonEmpty)
      segments.map(segment => segment.head.toUpper + segment.tail).mkString + "ApiClient"
    }
def clientModuleName(tag:String):String = {
      tag + "_client"
    }
def isPathLabelMember(member:HttpOperationInputMember):Boolean = {
      member.binding.isInstanceOf[HttpInputMemberBinding.PathLabel]
    }
def isHeaderMember(member:HttpOperationInputMember):Boolean = {
      member.binding.isInstanceOf[HttpInputMemberBinding.Header]
    }
def clientRequestUrlExpression(operation:HttpOperation):String = {
      val pathMembers = operation.inputMembers.filter(isPathLabelMember)
      val interpolatedUri = pathMembers.foldLeft(operation.uri) { (uri, member) =>
          uri.replace("{" + member.name + "}", "{" + snakeCase(member.name) + "}")
        }
      "f\"{self._base_url}" + interpolatedUri + "\""
    }
def clientHeaderMembers(operation:HttpOperation):List[HttpOperationInputMember] = {
      operation.inputMembers.filter(isHeaderMember)
    }
def clientHeaderBindingName(member:HttpOperationInputMember):String = {
      _root_.scala.Predef.locally {
          member.binding match {
            case HttpInputMemberBinding.Header(headerName) =>
              _root_.scala.Predef.locally {
                  headerName
                }
              
            case _ =>
              _root_.scala.Predef.locally {
                  member.name
                }
              
          }
        }
      
    }
def clientRequestHeadersBlock(operation:HttpOperation):String = {
      val headerMembers = clientHeaderMembers(operation)
      _root_.scala.Predef.locally {
          if (headerMembers.isEmpty) {
            "        headers: dict[str, str] | None = None"
          } else {
            val assignmentLines = headerMembers.map { member =>
                val headerName = clientHeaderBindingName(member)
                val paramName = snakeCase(member.name)
                if (member.required) {
                  "        headers[\"" + headerName + "\"] = str(" + paramName + ")"
                } else {
                  ("        if " + paramName + " is not None:\n            |            headers[\"" + headerName + "\"] = str(" + paramName + ")").stripMargin
                }
              }
            (("        headers: dict[str, str] = {}" +: assignmentLines).mkString("\n"))
          }
        }
      
    }
def clientRequestJsonArgument(operation:HttpOperation):String = {
      _root_.scala.Predef.locally {
          operation.bodyBinding match {
            case HttpOperationBodyBinding.None =>
              _root_.scala.Predef.locally {
                  ""
                }
              
            case HttpOperationBodyBinding.Document(inputShape) =>
              _root_.scala.Predef.locally {
                  val paramName = snakeCase(inputShape.getName)
                  s", json=$paramName.model_dump(mode=\"json\", exclude_none=True)"
                }
              
            case HttpOperationBodyBinding.Members(members) =>
              _root_.scala.Predef.locally {
                  if (members.size == 1) {
                    val member = members.head
                    if (HttpSmithyTypeResolver.isStructureTypeName(member.typeName)) {
                      s", json=${snakeCase(member.name)}.model_dump(mode=\"json\", exclude_none=True)"
                    } else {
                      s", json=${snakeCase(member.name)}"
                    }
                  } else {
                    val entries = members.map(member => s"\"${member.name}\": ${snakeCase(member.name)}").mkString(", ")
                    s", json={$entries}"
                  }
                }
              
          }
        }
      
    }
def clientMethodParameters(operation:HttpOperation):List[String] = {
      val routeParams = operation.inputMembers.filter(isRouteParameter).map { member =>
          s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
        }
      val bodyParams = operation.bodyBinding match {
            case HttpOperationBodyBinding.Document(inputShape) =>
              _root_.scala.Predef.locally {
                  val paramName = snakeCase(inputShape.getName)
                  List(s"$paramName: ${inputShape.getName}")
                }
              
            case HttpOperationBodyBinding.Members(members) =>
              _root_.scala.Predef.locally {
                  members.map { member =>
                    s"${snakeCase(member.name)}: ${httpMemberTypeAnnotation(member.typeName, member.timestampFormat, member.required)}"
                  }
                }
              
            case _ =>
              _root_.scala.Predef.locally {
                  Nil
                }
              
          }
      routeParams ++ bodyParams
    }
def clientMethodReturnType(operation:HttpOperation):String = {
      operationProtocolReturnType(operation)
    }

    _root_.scala.Predef.locally {
    _context << """# Generated by smithplates HTTP codegen. Do not edit.

from __future__ import annotations

import logging
from typing import Protocol

from fastapi import Request
from fastapi.exceptions import RequestValidationError
from fastapi.responses import JSONResponse
from pydantic import BaseModel

from """
      _context <<< (ctx.modelsPackageName)
      _context << """.problem import Problem
from """
      _context <<< (ctx.packageName)
      _context << """.api_exceptions import NotImplementedApiError
"""
      for(error <- ctx.service.serviceErrors) {
          _context << """from """
          _context <<< (ctx.packageName)
          _context << """.api_exceptions import """
          _context <<< (serviceErrorExceptionName(error.name))
          _context << """
"""
      }
    _context << """
LOGGER = logging.getLogger(__name__)


class FallbackApiExceptionHandler(Protocol):
    async def handle_not_implemented(
        self,
        request: Request,
        exc: NotImplementedApiError,
    ) -> JSONResponse: ...
"""
      for(error <- ctx.service.serviceErrors) {
          _context << """
    async def """
          _context <<< (serviceErrorHandlerName(error.name))
          _context << """(
        self,
        request: Request,
        exc: """
          _context <<< (serviceErrorExceptionName(error.name))
          _context << """,
    ) -> JSONResponse: ...
"""
      }
    _context << """
    async def handle_validation_error(
        self,
        request: Request,
        exc: RequestValidationError,
    ) -> JSONResponse: ...

    async def handle_unexpected(
        self,
        request: Request,
        exc: Exception,
    ) -> JSONResponse: ...


def problem_json_response(status_code: int, problem: Problem) -> JSONResponse:
    content = problem.model_dump(mode="json", exclude_none=True)
    content.setdefault("status", status_code)
    return JSONResponse(
        status_code=status_code,
        content=content,
        media_type="application/problem+json",
    )


def service_error_json_response(
    status_code: int,
    payload: BaseModel | None,
) -> JSONResponse:
    content = payload.model_dump(mode="json", exclude_none=True) if payload is not None else {}
    return JSONResponse(status_code=status_code, content=content)


class DefaultFallbackApiExceptionHandler:
    async def handle_not_implemented(
        self,
        request: Request,
        exc: NotImplementedApiError,
    ) -> JSONResponse:
        return problem_json_response(501, Problem(title="Not implemented", status=501))
"""
      for(error <- ctx.service.serviceErrors) {
          _context << """
    async def """
          _context <<< (serviceErrorHandlerName(error.name))
          _context << """(
        self,
        request: Request,
        exc: """
          _context <<< (serviceErrorExceptionName(error.name))
          _context << """,
    ) -> JSONResponse:
"""
          _root_.scala.Predef.locally {
              if (serviceErrorUsesProblem(error)) {
                _context << """        return problem_json_response("""
                _context <<< (error.statusCode)
                _context << """, exc.to_problem("""
                _context <<< (error.statusCode)
                _context << """))
"""
              } else {
                _context << """        return service_error_json_response("""
                _context <<< (error.statusCode)
                _context << """, exc.payload)
"""
              }
            }
      }
    _context << """
    async def handle_validation_error(
        self,
        request: Request,
        exc: RequestValidationError,
    ) -> JSONResponse:
        return problem_json_response(
            422,
            Problem(
                title="Request validation failed",
                status=422,
                detail=str(exc.errors()),
            ),
        )

    async def handle_unexpected(
        self,
        request: Request,
        exc: Exception,
    ) -> JSONResponse:
        LOGGER.error(
            "Unhandled error for %s %s",
            request.method,
            request.url.path,
            exc_info=exc,
        )
        return problem_json_response(
            500,
            Problem(
                title="Internal Server Error",
                status=500,
            ),
        )
"""
    }
  }
}
