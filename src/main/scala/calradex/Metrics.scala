/*
 * Keeps one process-wide metric registry and puts name-keyed facades for meters, counters,
 * histograms and gauges in front of it, plus a server class that renders the registry as JSON.
 * Meters, counters and histograms are found through synchronized maps whose default asks the
 * registry for the metric by name. Gauges read mutable holders that Gauge.update fills. Three
 * memory gauges are registered when the object is first initialized.
 */
package calradex

import com.yammer.metrics.MetricRegistry
import com.yammer.metrics.json.MetricsModule
import java.util.concurrent.TimeUnit
import com.fasterxml.jackson.databind.ObjectMapper
import scala.language.implicitConversions

object GMetric {
  val metrics = new MetricRegistry("calradex")

  object GMetricServer {
    def apply(name: String = "default", hostname: String = "localhost", port: Int = 8991 ) = new GMetricServer(name,hostname,port)
    def apply() = new GMetricServer
  }
  class GMetricServer(val name: String, val hostname: String, val port: Int) {
    val rateUnit:TimeUnit = TimeUnit.SECONDS
    val durationUnit:TimeUnit = TimeUnit.SECONDS
    val showSamples:Boolean = true
    val module = new MetricsModule(rateUnit, durationUnit, showSamples)

    def this() = {
      // Leaves name and hostname null and port 0; toString never reads them, so the JSON dump
      // still works.
      this(null, null, 0)
    }

    // Pretty-printed JSON dump of the whole registry
    override def toString() = {
      // A new mapper is built on each call, using the module's seconds for rates and durations and
      // its sample output.
      val mapper = new ObjectMapper().registerModule(module)
      mapper.writerWithDefaultPrettyPrinter().writeValueAsString(GMetric.metrics)
    }
  }

  /**
   * This map has no default, so Gauge.update must check for a holder before reading one.
   */
  private val gauges = new collection.mutable.HashMap[String, GaugeValue] with collection.mutable.SynchronizedMap[String, GaugeValue]

  // Unknown names are created and registered on first use
  private val meters = new collection.mutable.HashMap[String, com.yammer.metrics.Meter] with collection.mutable.SynchronizedMap[String, com.yammer.metrics.Meter]{
    override def default(key: String) = metrics.meter(key)
  }
  private val counters = new collection.mutable.HashMap[String, com.yammer.metrics.Counter] with collection.mutable.SynchronizedMap[String, com.yammer.metrics.Counter]{
    override def default(key: String) = metrics.counter(key)
  }
  private val histograms = new collection.mutable.HashMap[String, com.yammer.metrics.Histogram] with collection.mutable.SynchronizedMap[String, com.yammer.metrics.Histogram]{
    override def default(key: String) = metrics.histogram(key)
  }

  class GaugeValue {
    @scala.beans.BeanProperty var value :Long = 0
  }

  /**
   * Because value is by-name, the expression runs again on every getValue, so each read of a
   * memory gauge reports the current runtime figure.
   */
  class LongGauge(value: => Long) {
    def gauge = new com.yammer.metrics.Gauge[Long]{ override def getValue = value }
  }

  /**
   * Makes calls like (Runtime.getRuntime.freeMemory).gauge compile, with the expression passed
   * unevaluated.
   */
  implicit def longToGauge(value: => Long) = new LongGauge(value)

  def name(name: String, names: String*) :String = {
    MetricRegistry.name(name, names: _*)
  }

  /**
   * Looks the name up and applies cmd; for the three maps with a default, a missing name is
   * resolved through the registry instead of failing.
   */
  private def command[T](collections: collection.mutable.Map[String, T], name: String, cmd: T => Unit) { cmd(collections(name)) }

  GMetric.metrics.register(name("memory", "max"), (Runtime.getRuntime.maxMemory).gauge)
  GMetric.metrics.register(name("memory", "free"), (Runtime.getRuntime.freeMemory).gauge)
  GMetric.metrics.register(name("memory", "total"), (Runtime.getRuntime.totalMemory).gauge)

  object Gauge {
    def update(metric :String, value :Long) {
      // The holder is stored only once registration succeeds; later updates just overwrite the
      // stored value.
      if (!gauges.contains(metric)) {
        GMetric.metrics.register(GMetric.name(metric), new com.yammer.metrics.Gauge[Long] {
          // The holder is fetched when the registry reads the gauge, so values set after
          // registration are seen.
          override def getValue = gauges(metric).getValue
        })
        gauges.put(metric, new GaugeValue)
      }
      gauges(metric).setValue(value)
    }
  }

  object Meter {
    def apply(name: String) = new Meter(name)
    def mark(name: String) { command[com.yammer.metrics.Meter](meters, name, _.mark()) }
  }
  /**
   * Holds only the name; each mark goes through the shared map, not a stored metric.
   */
  class Meter(name: String) {
    def mark() { command[com.yammer.metrics.Meter](meters, name, _.mark()) }
  }

  object Counter {
    def apply(name: String) = new Counter(name)
    def inc(name: String, value: Long = 1) { command[com.yammer.metrics.Counter](counters, name, _.inc(value)) }
    def dec(name: String, value: Long = 1) { command[com.yammer.metrics.Counter](counters, name, _.dec(value)) }
  }
  class Counter(name: String) {
    def inc(value: Long = 1) { command[com.yammer.metrics.Counter](counters, name, _.inc(value)) }
    def dec(value: Long = 1) { command[com.yammer.metrics.Counter](counters, name, _.dec(value)) }
  }

  object Histogram {
    def apply(name: String) = new Histogram(name)
    def update(name: String, value: Long) { command[com.yammer.metrics.Histogram](histograms, name, _.update(value)) }
    /**
     * Widens to Long, so 5 and 5L record the same sample.
     */
    def update(name :String, value :Int) { update(name, value.toLong) }
  }
  class Histogram(name :String) {
    def update(value: Long) { command[com.yammer.metrics.Histogram](histograms, name, _.update(value)) }
    def update(value: Int) { update(value.toLong) }
  }
}
