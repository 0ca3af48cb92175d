/*
 * Tests the metrics routes and the Scala recording helpers by sending requests through route, or
 * calling the helpers, and then reading the results back from a JSON snapshot. The mixed-in
 * service supplies route; the test kit runs the requests against it. All tests share one registry,
 * so they use metric names no other test touches, or compare against a baseline taken first.
 */
package calradex

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.junit.runner.RunWith
import org.scalatest.FunSuite
import org.scalatest.junit.JUnitRunner
import spray.http.HttpHeaders.`Content-Encoding`
import spray.http.HttpEncodings.gzip
import spray.http.MediaTypes.`application/json`
import spray.http.StatusCodes
import spray.httpx.encoding.Gzip
import spray.testkit.ScalatestRouteTest

import GMetric._

@RunWith(classOf[JUnitRunner])
class GMetricServiceTest extends FunSuite with ScalatestRouteTest with GMetricService {
  def actorRefFactory = system

  /**
   * Parses the text of server afresh on each call, so every read sees all requests made before it.
   */
  def registry: JsonNode = new ObjectMapper().readTree(server.toString)
  /**
   * A kind, metric or field that is not there gives Jackson's missing node, whose asLong is 0.
   */
  def read(kind: String, metric: String, field: String) = registry.path(kind).path(metric).path(field).asLong

  test("Main binds port 8991 and answers through GMetricActor") {
    Main.main(Array())
    // Retries every 200 ms while the port refuses connections; once 30 seconds have passed, the
    // IOException escapes and the test fails.
    val deadline = System.currentTimeMillis + 30000
    def get: String = try scala.io.Source.fromURL("http://127.0.0.1:8991/v1/metrics/test").mkString catch {
      case e: java.io.IOException if System.currentTimeMillis < deadline => Thread.sleep(200); get
    }
    assert(get === "OK")
  }

  test("GET /v1/metrics/test marks the test metrics") {
    // The counter may already hold counts from earlier requests, so this test checks for one more
    // than this baseline.
    val counted = read("counters", "counters.test", "count")
    Get("/v1/metrics/test") ~> route ~> check { assert(responseAs[String] === "OK") }
    assert(read("counters", "counters.test", "count") === counted + 1)
    assert(read("meters", "meters.test", "count") > 0)
    // The test histogram's max is only checked to lie in 0 to 8 inclusive.
    assert((0L to 8L).contains(read("histograms", "histograms.test", "max")))
    assert(read("gauges", "gauges.test", "value") > 0)
  }

  test("PUT meters, gauges, counters and histograms record each value") {
    Put("/v1/metrics/meters/route.meter") ~> route ~> check { assert(status === StatusCodes.OK) }
    Put("/v1/metrics/meters/route.meter") ~> route
    assert(read("meters", "route.meter", "count") === 2)
    Put("/v1/metrics/gauges/route.gauge?value=7") ~> route
    assert(read("gauges", "route.gauge", "value") === 7)
    // A gauge keeps only its last value: 7 and then 3 leave 3, not 10.
    Put("/v1/metrics/gauges/route.gauge?value=3") ~> route
    assert(read("gauges", "route.gauge", "value") === 3)
    Put("/v1/metrics/counters/route.counter?value=5") ~> route
    // A counter PUT with no value adds one, so 5 + 1 = 6.
    Put("/v1/metrics/counters/route.counter") ~> route
    assert(read("counters", "route.counter", "count") === 6)
    Put("/v1/metrics/histograms/route.histogram?value=4") ~> route
    assert(read("histograms", "route.histogram", "count") === 1)
    assert(read("histograms", "route.histogram", "max") === 4)
  }

  test("a missing value is not found and a malformed one is a bad request") {
    for (kind <- Seq("gauges", "histograms"))
      // sealRoute turns rejections into responses; counters are left out because they accept a PUT
      // with no value.
      Put(s"/v1/metrics/$kind/route.missing") ~> sealRoute(route) ~> check { assert(status === StatusCodes.NotFound) }
    // Each value should be rejected: one that is not a number, a fraction for a counter, and one
    // above Int.MaxValue.
    for ((kind, value) <- Seq("gauges" -> "x", "counters" -> "1.5", "histograms" -> "9999999999"))
      Put(s"/v1/metrics/$kind/route.bad?value=$value") ~> sealRoute(route) ~> check { assert(status === StatusCodes.BadRequest) }
    // A rejected request must not create its metric.
    assert(registry.path("gauges").path("route.missing").isMissingNode)
    assert(registry.path("counters").path("route.bad").isMissingNode)
  }

  test("GET /v1/status answers the registry as gzipped JSON") {
    Put("/v1/metrics/counters/status.counter?value=2") ~> route
    Get("/v1/status") ~> route ~> check {
      assert(header[`Content-Encoding`] === Some(`Content-Encoding`(gzip)))
      assert(mediaType === `application/json`)
      // The body is gzipped, so it is decoded before it is parsed.
      val json = new ObjectMapper().readTree(Gzip.decode(response).entity.asString)
      assert(json.path("name").asText === "calradex")
      assert(json.path("gauges").has("memory.max") && json.path("gauges").has("memory.free") && json.path("gauges").has("memory.total"))
      assert(json.path("counters").path("status.counter").path("count").asLong === 2)
    }
  }

  // Counter trace: +1 +10 −3 +1 −1 −1 = 7; histogram values 2, 20 and 11 give a count of 3 and a
  // max of 20.
  test("GMetric records from Scala code") {
    Meter.mark("code.meter")
    Meter("code.meter").mark()
    Counter.inc("code.counter")
    Counter.inc("code.counter", 10)
    Counter.dec("code.counter", 3)
    Counter("code.counter").inc()
    Counter("code.counter").dec()
    Counter.dec("code.counter")
    Histogram.update("code.histogram", 2)
    Histogram.update("code.histogram", 20L)
    Histogram("code.histogram").update(11)
    Gauge.update("code.gauge", 42L)
    assert(name("memory", "max") === "memory.max")
    assert(read("meters", "code.meter", "count") === 2)
    assert(read("counters", "code.counter", "count") === 7)
    assert(read("histograms", "code.histogram", "count") === 3)
    assert(read("histograms", "code.histogram", "max") === 20)
    assert(read("gauges", "code.gauge", "value") === 42)
  }
}
