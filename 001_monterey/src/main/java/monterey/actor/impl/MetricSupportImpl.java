/*
 * Passes each MetricSupport call for custom properties and the metric provider straight to the
 * ActorMetrics it was built with. It adds no checks and keeps no state of its own, so any
 * validation or storage depends on ActorMetrics.
 */
package monterey.actor.impl;

import monterey.actor.MetricProvider;
import monterey.actor.MetricSupport;
import monterey.venue.management.metrics.ActorMetrics;

/**
 * Implements custom properties by mapping to appropriate methods in {@link ActorMetrics}
 */
public class MetricSupportImpl implements MetricSupport {
	private final ActorMetrics actorMetrics;
	
	public MetricSupportImpl(ActorMetrics actorMetrics) {
		this.actorMetrics = actorMetrics;
	}

	/**
	 * Gives access to the same ActorMetrics instance these calls update, so both see the same
	 * properties.
	 */
	public ActorMetrics getActorMetrics() {
		return actorMetrics;
	}
	
	@Override
	public void setProperty(String key, String val) {
		actorMetrics.setCustomProperty(key, val);
	}

	@Override
	public void clearProperty(String key) {
		actorMetrics.clearCustomProperty(key);
	}

	@Override
	public void clearAllProperties() {
		actorMetrics.clearCustomProperties();
	}
	
	@Override
	public void setMetricProvider(MetricProvider provider) {
		actorMetrics.setMetricProvider(provider);
	}
	
	@Override
	public void clearMetricProvider() {
		actorMetrics.clearMetricProvider();
	}
}
