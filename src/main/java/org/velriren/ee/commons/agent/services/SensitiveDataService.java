/*
 * Declares the operations for managing sensitive-data classifiers by name: listing them by
 * classifier type, setting, updating, toggling and removing them. It also describes the
 * transformation and value-parser implementations a classifier can use, through their properties
 * and targets, and exposes data sources, sensitivity info and trackable column names.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfoDTO;

public interface SensitiveDataService {
	
	/**
	 * Kind names for the two pluggable kinds. Serializers passes them to SensitiveUtils when it
	 * writes and reads Transformation and Predicate instances.
	 */
	String TYPE_TRANSFORMATION = "Transformation";
	String TYPE_VALUE_CHECKER = "Predicate";

	public Set<DataSourceInfo> getDataSource(String type);

	public void updateClassification(String classname, String text);

	public List<Classifier> getClassifications(String classifierType);

	public boolean toggleClassifier(String name);

	public void removeClassifier(String name);

	public void setClassifier(Classifier classifier);
	
	public Classifier getClassifier(String name);

	public List<String> getTransformationTypes();
	public List<String> getValueParserTypes();

	public String getType(String beanId, Class<?> classType);
	
	public Map<String, String> getValueParserProperties(String beanId,
			String className) throws Exception;
	
	public List<Classifier.Target> getValueParserTargets(String beanId,
			String className) throws Exception;

	public Map<String, String> getTransformationProperties(String beanId,
			String className) throws Exception;

	public void updateClassifier(String name, Map<String, Object> properties);

	public List<SensitivityInfoDTO> getInfo();

	public Set<String> getTrackeableColumns();

}
