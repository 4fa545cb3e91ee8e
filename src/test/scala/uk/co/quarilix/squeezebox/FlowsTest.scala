/*
 * Checks the Flows extensions storeInputs and storeOutputs, which copy elements into a side sink
 * whose result is kept with Keep.right. Elements still pass downstream, doubled.
 */
package uk.co.quarilix.squeezebox

import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.quarilix.squeezebox.Flows._

class FlowsTest extends AkkaTest {

  private val double = Flow[Int].map(_ * 2)

  @Test
  def storeInputsAndStoreOutputsCopyWhatEntersOrLeavesTheFlow(): Unit = {
    val (inputs, passed) = Source(1 to 3).viaMat(double.storeInputs(Sink.seq))(Keep.right).toMat(Sink.seq)(Keep.both).run()
    assertEquals((Seq(1, 2, 3), Seq(2, 4, 6)), (await(inputs), await(passed)))
    // Downstream is ignored here, yet the side sink still receives every output.
    val (outputs, _) = Source(1 to 3).viaMat(double.storeOutputs(Sink.seq))(Keep.right).toMat(Sink.ignore)(Keep.both).run()
    assertEquals(Seq(2, 4, 6), await(outputs))
  }
}
