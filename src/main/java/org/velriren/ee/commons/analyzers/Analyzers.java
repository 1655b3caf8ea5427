/*
 * Registry of Analyzer instances, queried by the class or interface they implement. addAll admits
 * only analyzers whose id is in VulnerabilityType.valid(), resolves injection on each analyzer and
 * on its status, and then rebuilds the per-type map; removeAll triggers the same rebuild. A lookup
 * takes a cached array of the analyzers assignable to the class, optionally pre-filtered by the
 * current predicate, and then narrows it per call by application or global enablement. Events and
 * properties are passed on to the registered analyzers and their statuses.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.agent.services.AgentService;
import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Singleton reached through get(). Lookups by class are cached per requested type in two
 * concurrent maps.
 */
public class Analyzers extends AgentService implements ConfigurableService, EventAware, Configurable {
	
	/**
	 * Registration order is kept, and lookups and onEvent iterate in this order.
	 */
	private final List<Analyzer> analyzers = new ArrayList<Analyzer>();
	
	private final Map<Class<?>, Analyzer[]> classified = new ConcurrentHashMap<Class<?>, Analyzer[]>();
	
	/**
	 * Holds only the analyzers that passed the enabled predicate when each entry was cached, while
	 * classified holds every assignable analyzer.
	 */
	private final Map<Class<?>, Analyzer[]> eclassified = new ConcurrentHashMap<Class<?>, Analyzer[]>();

	private final Predicate<Analyzer> all = new Predicate<Analyzer>() {

		@Override
		public boolean test(Analyzer analyzer) {
			return true;
		}
		
	};
	
	public static final Predicate<Analyzer> ENABLED = new Predicate<Analyzer>() {
	
		@Override
		public boolean test(Analyzer analyzer) {
			return analyzer.getStatus().isEnabled();
		}
		
	};
	
	/**
	 * Replaced by filter and used only when eclassified entries are built.
	 */
	private Predicate<Analyzer> enabled = ENABLED;

	/**
	 * Built after ENABLED, which the instance's enabled predicate reads.
	 */
	private static final Analyzers instance = new Analyzers();

	/**
	 * Maps each VulnerabilityType to one analyzer; if two analyzers share an id, the later one in
	 * the list wins when the map is rebuilt.
	 */
	private EnumMap<VulnerabilityType, Analyzer> byType = new EnumMap<VulnerabilityType, Analyzer>(VulnerabilityType.class);
	
	public static Analyzers get(){
		return instance;
	}
	
	public List<Analyzer> getAnalyzers(){
		// Returns the backing list itself; byType and both caches are rebuilt only through addAll
		// and removeAll.
		return analyzers;
	}
	
	public void filter(Predicate<Analyzer> enabled) {
		this.enabled = enabled;
		this.eclassified.clear();
	}

	public <T> List<T> getAnalyzers(Class<T> type){
		return getAnalyzers(type,true);
	}

	public <T> List<T> getAnalyzers(Class<T> type, final Application application) {
		return getAnalyzers(type, true, application);
	}
	
	@Override
	public List<Configurable> getConfigurables() {
		return Collections.<Configurable> singletonList(this);
	}

	public <T> List<T> getAnalyzers(Class<T> type, boolean checkEnabled){
		// When there is no current application, the per-call check falls back to each status's
		// global isEnabled.
		return this.getAnalyzers(type, checkEnabled, ContextHolder.getApplication());
	}
	
	private <T> List<T> getAnalyzers(Class<T> type, boolean checkEnabled, Application app){
		
		Map<Class<?>, Analyzer[]> c = checkEnabled?eclassified:classified;
		
		Analyzer analyzersByType[] = c.get(type);
		
		if (analyzersByType == null){
			// addAll and removeAll clear both caches. filter, setProperties and getProperties
			// clear eclassified.
			analyzersByType = doGetAnalyzersByType(type, checkEnabled?enabled:all);
			
			c.put(type,analyzersByType);
		}
		
		final int size = analyzersByType.length;
		
		final List<T> filtered = new ArrayList<T>(size);
		
		for(int i=0;i<size;i++){
			final Analyzer a = analyzersByType[i];
			// This step can only narrow the cached array: an analyzer the predicate rejected when
			// the array was built stays out for every application until eclassified is cleared.
			if (!checkEnabled || (app != null?a.getStatus().isAppEnabled(app):a.getStatus().isEnabled())){
				filtered.add((T)a);
			}
		}
		
		return filtered;
	}
	
	private Analyzer[] doGetAnalyzersByType(final Class<?> type, final Predicate<Analyzer> check){
		final List<Analyzer> filtered = new ArrayList<Analyzer>();
		
		for(final Analyzer a: analyzers){
			// The test uses the runtime class, so subclasses and implementers of type are
			// included.
			if (type.isAssignableFrom(a.getClass())){
				if (check.test(a)){
					filtered.add(a);
				}
			}
		}
		
		return filtered.toArray(new Analyzer[filtered.size()]);
	}

	@SuppressWarnings("unchecked")
	public <T extends Analyzer> T getAnalyzer(final VulnerabilityType type) {
		// Returns null when no registered analyzer has that id; the cast to T is unchecked.
		return (T) byType.get(type);
	}
	
	public void addAll(List<? extends Analyzer> all){
		for(Analyzer analyzer: all){
			if (VulnerabilityType.valid().contains(analyzer.getId())){
				ServiceRegistryFactory.get().getInjector().resolve(analyzer);
				ServiceRegistryFactory.get().getInjector().resolve(analyzer.getStatus());
				this.analyzers.add(analyzer);
			}
		}
		updateByType();
	}
	
	public void removeAll(List<? extends Analyzer> all){
		this.analyzers.removeAll(all);
		updateByType();
	}
	
	private void updateByType() {
		
		EnumMap<VulnerabilityType, Analyzer> byType = new EnumMap<VulnerabilityType, Analyzer>(VulnerabilityType.class);
		
		for (int i=0;i<analyzers.size();i++){
			Analyzer a = analyzers.get(i);
			byType.put(a.getId(), a);
		}
		
		// A fresh map is filled and then assigned, and both caches are cleared so the next lookups
		// rebuild from the current list.
		this.byType = byType;
		classified.clear();
		eclassified.clear();
		
	}

	@Override
	public void onEvent(Event event) {
		for(Analyzer analyzer: analyzers){
			if (analyzer instanceof EventAware){
				// Only globally enabled EventAware analyzers receive the event; per-application
				// enablement is not consulted.
				if (analyzer.getStatus().isEnabled()){
					((EventAware)analyzer).onEvent(event);
				}
			}
		}
	}
	
	@Override
    public void setProperties(Map<String, String> properties) {
        for(final Analyzer analyzer: analyzers){
            // Every status receives the same full map.
            analyzer.getStatus().setProperties(properties);
        }
        eclassified.clear();
    }
    
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        for(final Analyzer analyzer: analyzers){
            // Results are merged with putAll, so when two analyzers share a key, the later one in
            // the list wins.
            properties.putAll(analyzer.getStatus().getProperties());
        }
        eclassified.clear();
        return properties;
    }
	
}
