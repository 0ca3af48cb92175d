/*
 * Starts an HTTP server on all interfaces at port 8991, with one actor that serves a spray route
 * for recording metrics. GET on the test path updates one meter, counter, histogram and gauge; PUT
 * paths update the named metric of the kind given in the path. The status path returns the string
 * form of the server value as gzip-encoded JSON.
 */
package calradex

import spray.httpx.encoding.Gzip
import spray.routing._
import spray.http.MediaTypes._

import akka.actor.Actor
import akka.actor.ActorSystem
import akka.io.IO
import spray.can.Http

class GMetricActor extends Actor with GMetricService {

  /**
   * runRoute needs an actor factory, and the actor's own context fills that role.
   */
  def actorRefFactory = context

  def receive = runRoute(route)
}

object Main extends App {
  implicit val system = ActorSystem("calradex")
  val service = system.actorOf(akka.actor.Props[GMetricActor], "greader")
  IO(Http) ! Http.Bind(service, interface = "0.0.0.0", port = 8991)
}

trait GMetricService extends HttpService { 
  import GMetric._

  val server = GMetricServer("calradex")

  val route =
    get {
      path("v1" / "metrics" / "test") { 
        complete {
          Meter.mark("meters.test")
          Counter.inc("counters.test")
          // The remainder makes the value run from 0 to 8, so 1234 ms gives 6.
          Histogram.update("histograms.test", System.currentTimeMillis % 9)
          Gauge.update("gauges.test", System.currentTimeMillis)
          "OK"
        }
      }
    } ~
    put {
      path("v1" / "metrics" / "meters" / PathElement) { metric =>
          complete {
            Meter.mark(metric)
            ""
          }
      } ~
      path("v1" / "metrics" / "gauges" / PathElement ) { metric =>
        // Without a value parameter that reads as a Long, spray rejects the request.
        parameters ('value.as[Long]) { value =>
          complete { 
            Gauge.update(metric, value)
            ""
          }
        }
      } ~
      path("v1" / "metrics" / "counters" / PathElement ) { metric =>
        parameters ('value.as[Int].?) { value =>
          complete { 
            // If no value is given, the count goes up by 1, and an Int value is widened to Long.
            Counter.inc(metric, value match {
              case Some(v) => v
              case None => 1L
            })
            ""
          }
        }
      } ~
      path("v1" / "metrics" / "histograms" / PathElement ) { metric =>
        parameters ('value.as[Int]) { value =>
          complete { 
            Histogram.update(metric, value)
            ""
          }
        }
      } 
    } ~
    path("v1" / "status") {
      get {
        respondWithMediaType(`application/json`) {
          encodeResponse(Gzip) {
            complete(server.toString)
          }
        }
      }
    }
}
