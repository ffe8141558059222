/*
 * Models a protobuf enum for ScalaPB in which the wire integers 0 and 1 map to the case objects
 * NONE and NOSPACE. Any other integer is kept as an Unrecognized instance, so it survives decoding
 * and re-encoding. Integers are turned into instances through fromValue on the companion.
 */
package com.github.torbenia.reactiveconfig.etcd.gen.rpc

import scalapb.internal.compat._

sealed abstract class AlarmType(val value: _root_.scala.Int) extends _root_.scalapb.GeneratedEnum {
    type EnumType = com.github.torbenia.reactiveconfig.etcd.gen.rpc.AlarmType
    def isNone: _root_.scala.Boolean = false
    def isNospace: _root_.scala.Boolean = false

    def companion: _root_.scalapb.GeneratedEnumCompanion[com.github.torbenia.reactiveconfig.etcd.gen.rpc.AlarmType] = com.github.torbenia.reactiveconfig.etcd.gen.rpc.AlarmType
    /**
     * Returns None for Unrecognized, which mixes in UnrecognizedEnum instead of Recognized, so the
     * cast only ever runs on NONE or NOSPACE.
     */
    final def asRecognized: _root_.scala.Option[com.github.torbenia.reactiveconfig.etcd.gen.rpc.AlarmType.Recognized] = if (isUnrecognized) _root_.scala.None else _root_.scala.Some(this.asInstanceOf[com.github.torbenia.reactiveconfig.etcd.gen.rpc.AlarmType.Recognized])
}

object AlarmType extends _root_.scalapb.GeneratedEnumCompanion[AlarmType] with _root_.scala.Serializable {
  sealed trait Recognized extends AlarmType
  implicit def enumCompanion: _root_.scalapb.GeneratedEnumCompanion[AlarmType] = this

  @SerialVersionUID(0L)
  case object NONE extends AlarmType(0) with AlarmType.Recognized {
    val index = 0
    val name = "NONE"
    override def isNone: _root_.scala.Boolean = true
  }
  
  @SerialVersionUID(0L)
  case object NOSPACE extends AlarmType(1) with AlarmType.Recognized {
    val index = 1
    val name = "NOSPACE"
    override def isNospace: _root_.scala.Boolean = true
  }
  
  @SerialVersionUID(0L)
  final case class Unrecognized(unrecognizedValue: _root_.scala.Int) extends AlarmType(unrecognizedValue) with _root_.scalapb.UnrecognizedEnum

  /**
   * Lists only the recognized constants, ordered by index, so Unrecognized never appears here.
   */
  lazy val values: scala.collection.immutable.Seq[AlarmType.Recognized] = scala.collection.immutable.Seq(NONE, NOSPACE)
  def fromValue(__value: _root_.scala.Int): AlarmType = __value match {
    case 0 => NONE
    case 1 => NOSPACE
    case __other => Unrecognized(__other)
  }

  /**
   * Index 0 ties this enum to the first enum in RpcProto's descriptor, so that position must
   * match.
   */
  def javaDescriptor: _root_.com.google.protobuf.Descriptors.EnumDescriptor = RpcProto.javaDescriptor.getEnumTypes().get(0)
  def scalaDescriptor: _root_.scalapb.descriptors.EnumDescriptor = RpcProto.scalaDescriptor.enums(0)
}
