package uk.co.quarilix.squeezebox

import akka.stream.FlowShape
import akka.stream.scaladsl.{Broadcast, Flow, GraphDSL, Keep, Sink}

/**
  * Some operations for treating a flow as a tube like object that elements can be stored in before they are consumed.
  */
object Flows {

  implicit class FlowImplicits[IN, OUT, MAT](flow: Flow[IN, OUT, MAT]) {
    /**
      * Create a [[Flow]] that passes all values through unchanged and also sends them to a [[Sink]].
      * @param sink The [[Sink]] that values are to be copied to.
      * @tparam V The type of values passing through the flow.
      * @tparam M The type of materialization used by the [[Sink]].
      * @return A new [[Flow]] that passes values through unchanged but which also sends all values to a given
      *         [[Sink]].
      */
    private def storingFlow[V, M](sink: Sink[V, M]): Flow[V, V, M] = Flow.fromGraph(GraphDSL.create(sink) { implicit builder => sinkShape =>
      import GraphDSL.Implicits._
      // Output 0 continues the flow and output 1 feeds the sink. Broadcast backpressures, so a
      // slow sink also slows the main flow.
      val broadcast = builder.add(Broadcast[V](2))
      broadcast.out(1) ~> sinkShape.in
      FlowShape(broadcast.in, broadcast.out(0))
    })

    /**
      * Combine a [[Flow]] with a [[Sink]] to form a new [[Flow]] that sends all output values of the original [[Flow]]
      * to a [[Sink]] after the original [[Flow]] has processed them.
      * @param sink The [[Sink]] that output values are to be copied to.
      * @tparam M2 The type of materialization of the [[Sink]].
      * @return A new [[Flow]].
      */
    def storeOutputs[M2](sink: Sink[OUT, M2]): Flow[IN, OUT, M2] = flow.viaMat(storingFlow(sink))(Keep.right)

    /**
      * Combine a [[Flow]] with a [[Sink]] to form a new [[Flow]] that sends all input values of the original [[Flow]]
      * to a [[Sink]] before the original [[Flow]] processes them.
      * @param sink The [[Sink]] that input values are to be copied to.
      * @tparam M1 The type of materialization of the [[Sink]].
      * @return A new [[Flow]].
      */
    def storeInputs[M1](sink: Sink[IN, M1]): Flow[IN, OUT, M1] = storingFlow(sink).via(flow)
  }
}
