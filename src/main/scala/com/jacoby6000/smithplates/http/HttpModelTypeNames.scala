package com.jacoby6000.smithplates.http

object HttpModelTypeNames {

  /** The structure, union and enum names that a type name such as `List[Map[String, Pet]]` names, in order. */
  def referencedModelTypeNames(
      typeName: String,
      structureNames: Set[String],
      unionNames: Set[String],
      enumNames: Set[String]
  ): List[String] =
    typeName
      .split("[\\[\\],\\s]+")
      .toList
      .filter(name => structureNames(name) || unionNames(name) || enumNames(name))
      .distinct
}
