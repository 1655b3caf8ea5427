/*
 * Converts objects to and from JSON through one shared Jackson ObjectMapper, which a static block
 * configures once with custom handlers for Transformation, Predicate and Classifier. A
 * Transformation or Predicate is written as a flat object of string fields: a "type" field plus
 * one field per property. It is rebuilt from that same shape through SensitiveUtils. The public
 * read and write methods turn Jackson parse and mapping errors into JacksonException, which
 * carries only the message. JacksonTypeReference lets callers pass a generic target type without
 * depending on Jackson's TypeReference.
 */
package org.velriren.ee.commons.agent.services;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.SensitiveUtils;
import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.GenericFactory;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoTransformation;
import org.velriren.ee.commons.function.Predicate;

/**
 * Tells Jackson how to serialize/deserialize custom stuff
 * 
 *
 */
public class Serializers {

	/**
	 * JSON field name that holds the implementation type. Every other field of a Transformation or
	 * Predicate object is treated as a property.
	 */
	private static final String TYPE = "type";
	private static final ObjectMapper mapper;

	static {
		mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		// The kind tag given to each serializer is combined with the runtime class in
		// SensitiveUtils.getType to produce the value of the type field.
		module.addSerializer(Transformation.class, new TypeSerializer(SensitiveDataService.TYPE_TRANSFORMATION));
		module.addSerializer(Predicate.class, new TypeSerializer(SensitiveDataService.TYPE_VALUE_CHECKER));

		// Each deserializer holds a no-op default instance, which is handed to
		// SensitiveUtils.createInstance together with the kind tag and the parsed type.
		module.addDeserializer(Transformation.class, new TypeDeserializer<Transformation, Transformation>(
				SensitiveDataService.TYPE_TRANSFORMATION, new NoTransformation()));
		module.addDeserializer(Predicate.class, new TypeDeserializer<Predicate, Predicate>(SensitiveDataService.TYPE_VALUE_CHECKER, new NoPredicate()));
		module.addDeserializer(Classifier.class, new ClassifierDeserializer());

		mapper.registerModule(module);
	}

	private static ObjectMapper getMapper() {
		return mapper;
	}

	/**
	 * Hide details (use custom simplified exception)
	 * 
	 * @param object
	 * @return json string
	 * @throws JacksonException
	 */
	public static String writeValueAsString(Object object) throws JacksonException {
		try {
			return getMapper().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JacksonException(e.getMessage());
		}
	}

	/**
	 * Hide details (use custom simplified exception)
	 * 
	 * @param content
	 * @param valueType
	 * @return object of given class filled with data from content
	 * @throws IOException
	 * @throws JacksonException
	 */
	public static <T> T readValue(String content, Class<T> valueType) throws IOException, JacksonException {
		try {
			// Only JsonParseException and JsonMappingException are wrapped here; any other
			// IOException, such as a read failure, propagates unchanged.
			return getMapper().readValue(content, valueType);
		} catch (JsonParseException e) {
			throw new JacksonException(e.getMessage());
		} catch (JsonMappingException e) {
			throw new JacksonException(e.getMessage());
		}
	}

	/**
	 * Hide details (use custom simplified exception)
	 * 
	 * @param content
	 * @param valueType
	 * @return object of given class filled with data from content
	 * @throws IOException
	 * @throws JacksonException
	 */
	public static <T> T readValue(String content, JacksonTypeReference<T> valueType) throws IOException,
			JacksonException {
		try {
			// The captured Type is wrapped in FixedTypeReference because the mapper's readValue
			// accepts Jackson's own TypeReference, not JacksonTypeReference.
			return getMapper().readValue(content, new FixedTypeReference<T>(valueType.getType()));
		} catch (JsonParseException e) {
			throw new JacksonException(e.getMessage());
		} catch (JsonMappingException e) {
			throw new JacksonException(e.getMessage());
		}
	}

	// ////////////////////////////////////////////////////
	// Serialize/deserialize Transformation and Predicate
	// ////////////////////////////////////////////////////
	private static class TypeSerializer extends StdSerializer<Object> {

		private static final long serialVersionUID = 3381913306458066544L;
		private final String type;

		public TypeSerializer(String type) {
			this(type, null);
		}

		public TypeSerializer(String type, Class<Object> t) {
			super(t);
			this.type = type;
		}

		@Override
		public void serialize(Object instance, JsonGenerator jgen, SerializerProvider provider) throws IOException,
				JsonProcessingException {

			jgen.writeStartObject();
			// Writes the type field first and then each property from GenericFactory.getProperties
			// as a string field, giving a shape like {"type": ..., "name": "value"}.
			jgen.writeStringField(TYPE, SensitiveUtils.getType(this.type, instance.getClass()));

			try {
				Map<String, String> values = GenericFactory.getProperties(instance.getClass(), instance);
				for (Map.Entry<String, String> entry : values.entrySet()) {
					jgen.writeStringField(entry.getKey(), entry.getValue());
				}
			} catch (Exception e) {
				// A property lookup failure is rethrown as IOException, the checked exception that
				// serialize is declared to throw.
				throw new IOException(e);
			}

			jgen.writeEndObject();
		}

	}

	/**
	 * T is the declared target type and P is the type of the fallback instance. Both registrations
	 * in the static block use the same class for each.
	 */
	private static class TypeDeserializer<T, P extends T> extends StdDeserializer<T> {

		String type;
		P defaultValue;

		public TypeDeserializer(String type, P defaultValue) {
			this(type, defaultValue, null);
		}

		public TypeDeserializer(String type, P defaultValue, Class<?> vc) {
			super(vc);
			this.type = type;
			this.defaultValue = defaultValue;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			// The whole object is read as a tree, so the type field can be found wherever it
			// appears among the fields.
			JsonNode node = jp.getCodec().readTree(jp);
			// The local variable type holds the value read from JSON, while this.type is the kind
			// tag fixed at registration; both are passed to createInstance.
			String type = node.get(TYPE).textValue();
			Iterator<String> fieldNames = node.fieldNames();

			Map<String, String> values = new HashMap<>();
			while (fieldNames.hasNext()) {
				String name = fieldNames.next();

				// The type field is skipped so the map holds only properties, mirroring what
				// TypeSerializer writes.
				if (!TYPE.equals(name)) {
					values.put(name, node.get(name).textValue());
				}
			}

			return SensitiveUtils.createInstance(defaultValue, this.type, type, values);
		}

	}
	
	private static class ClassifierDeserializer extends StdDeserializer<Classifier> {

		public ClassifierDeserializer() {
			this(null);
		}

		public ClassifierDeserializer(Class<?> vc) {
			super(vc);
		}

		@Override
		public Classifier deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

			// Binds the JSON to ClassifierAdapter, which is returned as a Classifier, so a
			// concrete type is instantiated for Classifier targets.
			Classifier defaultClassifier = jp.readValueAs(ClassifierAdapter.class);
			return defaultClassifier;
		}

	}
	
	/**
	 * Simulate jackson's TypeReference
	 * @param <T>
	 */
	public static abstract class JacksonTypeReference<T> {
		private final Type type;

		public JacksonTypeReference() {
			// The class must be created as an anonymous subclass, such as new
			// JacksonTypeReference<List<Classifier>>() {}, so that the generic superclass carries
			// the type argument. A subclass without one gets a plain Class here, and the
			// constructor throws.
			Type superClass = getClass().getGenericSuperclass();
			if (superClass instanceof Class<?>) {
				throw new IllegalArgumentException("Internal error: TypeReference constructed without actual type information");
			}
			// Keeps the first type argument, for example List<Classifier> from the example above.
			type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
		}

		public Type getType() {
			return type;
		}
	}
	/**
	 * Simulate jackson's TypeReference
	 * @param <T>
	 */
	private static class FixedTypeReference<T> extends TypeReference<T> {
		/**
		 * Overrides getType so that Jackson sees the passed Type rather than the type variable T
		 * captured by the base class.
		 */
		private final Type type;
		
		public FixedTypeReference(Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return this.type;
		}
	}
	
	/**
	 * Hide details (use custom simplified exception)
	 *
	 */
	public static class JacksonException extends Exception {
		/**
		 * Private, so only Serializers creates these. Only the message of the Jackson exception is
		 * kept, not its cause.
		 */
		private JacksonException(String message) {
			super(message);
		}
	}

}
