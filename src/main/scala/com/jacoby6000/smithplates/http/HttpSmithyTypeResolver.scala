package com.jacoby6000.smithplates.http

object HttpSmithyTypeResolver {

  private val simpleTypeNames =
    Set("String", "Integer", "Long", "Float", "Double", "BigInteger", "BigDecimal", "Boolean", "Blob", "Timestamp", "Document", "Unit")

  /** Whether a type name names a generated model rather than a simple type, a `List[…]` or a `Map[String, …]`. */
  def isStructureTypeName(typeName: String): Boolean =
    !simpleTypeNames(typeName) && !typeName.startsWith("List[") && !typeName.startsWith("Map[")
}
