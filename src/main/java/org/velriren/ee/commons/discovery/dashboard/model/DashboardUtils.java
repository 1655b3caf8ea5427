/*
 * Turns an action's body parameters into a pretty-printed JSON template for a request body.
 * getBodyParameters copies and sorts the parameters by name. formatRequestBody passes them to
 * formatBody, which reads each dotted name as a path of nested objects and puts an empty string or
 * an empty array at the leaf. Every call builds a fresh node tree and mapper, so the methods share
 * no state apart from the logger.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.services.ActionDescriptor;
import org.velriren.services.ActionInputParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardUtils {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(DashboardUtils.class);

    public static List<InternalActionInputParameter> getBodyParameters(
            ActionDescriptor<InternalActionInputParameter> action,
            int pageMethodRank) {
        // A rank of -1 or a null action gives an immutable empty list, which formatRequestBody
        // turns into "".
        if (pageMethodRank == -1 || action == null) {
            return Collections.emptyList();
        }
        // Parameters are sorted with String.compareTo on the full dotted name and collected into a
        // new list.
        List<InternalActionInputParameter> list = StreamSupport
                .stream(action.getBodyParameters())
                .sorted((o1, o2) -> o1.getName().compareTo(o2.getName()))
                .collect(Collectors.toList());
        return list;
    }

    public static String formatRequestBody(
            List<InternalActionInputParameter> list) {
        // An empty list gives an empty string rather than a serialized empty JSON object.
        if (list.isEmpty()) {
            return "";
        } else {
            return formatBody(list);
        }
    }

    public static String formatBody(List<InternalActionInputParameter> list) {
        JsonNodeFactory factory = JsonNodeFactory.instance;
        ObjectNode rootNode = factory.objectNode();
        ObjectNode currentNode = rootNode;
        for (ActionInputParameter actionInputParameter : list) {
            // The name is split on literal dots: all segments but the last are object keys, and
            // the last is the leaf key. For example, a non-collection "items[*].price" gives
            // {"items[*]": [{"price": ""}]}, and the key keeps "[*]".
            String[] parsed = actionInputParameter.getName().split("\\.");
            // Each name is resolved again from the root, so paths with a shared prefix merge into
            // the same nested nodes.
            currentNode = rootNode;

            for (int i = 0; i < parsed.length - 1; i++) {
                JsonNode next = currentNode.get(parsed[i]);
                if (next == null) {
                    // A segment containing "[*]" becomes an array holding one object, and the walk
                    // goes on inside that object. Later names with the same prefix reuse element 0
                    // of the array.
                    if (parsed[i].contains("[*]")) {
                        next = factory.objectNode();
                        ArrayNode a = factory.arrayNode();
                        a.add(next);
                        currentNode.set(parsed[i], a);
                        currentNode = (ObjectNode) next;
                    } else {
                        next = factory.objectNode();
                        currentNode.set(parsed[i], next);
                        currentNode = (ObjectNode) next;
                    }
                } else {
                    if (parsed[i].contains("[*]")) {
                        currentNode = (ObjectNode) ((ArrayNode) next).get(0);
                    } else {
                        currentNode = (ObjectNode) next;
                    }
                }
            }
            // A leaf is an empty array for collection parameters and an empty string otherwise. A
            // repeated leaf name replaces the earlier value.
            if (actionInputParameter.isArrayOrCollection()) {
                currentNode.set(parsed[parsed.length - 1],
                        factory.arrayNode());
            } else {
                currentNode.set(parsed[parsed.length - 1],
                        factory.textNode(""));
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // If serialization fails, the error is logged and "" is returned.
        try {
            return mapper.writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in json serialization", e);
        }
        return "";
    }
}
