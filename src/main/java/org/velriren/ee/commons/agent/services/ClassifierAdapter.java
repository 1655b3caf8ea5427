/*
 * Mutable Classifier whose setters mostly return this, so a classifier can be built in one chained
 * expression. Permissions and tracking types live in two internal maps with opposite defaults:
 * hasPermission answers true for any permission not in its map, while hasTrackingType answers
 * false for an absent type. The map setters replace contents in place, whereas setRoles keeps the
 * caller's list itself. The other fields are plain holders, returned as they were set.
 */
package org.velriren.ee.commons.agent.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.Permission;
import org.velriren.ee.commons.agent.services.sensitive.TrackingType;
import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.function.Predicate;

public class ClassifierAdapter implements Classifier {

    /**
     * Explicit per-permission flags; a missing key means allowed. The field is final, so anyone
     * holding the map from getPermissions sees later changes.
     */
    private final Map<Permission, Boolean> permissions = new HashMap<Permission, Boolean>();
    private final Map<TrackingType, Boolean> tracking = new HashMap<TrackingType, Boolean>();
    private String id;
    private String applicationName;
    private Transformation transformation;
    private Predicate<String> valueParser;
    /**
     * Starts as an empty list rather than null; setRoles may replace it with any list, null
     * included.
     */
    private List<String> roles = new ArrayList<String>();
    private Target target;
    private boolean enabled;

    /**
     * Only this constructor sets enabled to true; the id constructors leave it false until
     * enabled(true) or setEnabled is called.
     */
    public ClassifierAdapter() {
        this.enabled = true;
    }

    /**
     * Delegates with an empty application name.
     */
    public ClassifierAdapter(final String id) {
        this(id, "");
    }

    public ClassifierAdapter(final String id, final String applicationName) {
        this.id = id;
        this.applicationName = applicationName;
    }


    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Returns the internal map itself, so edits through it change what hasPermission reports.
     */
    public Map<Permission, Boolean> getPermissions() {
        return permissions;
    }

    /**
     * Copies entries into the existing map instead of keeping the argument, so later changes to
     * the caller's map have no effect here.
     */
    public void setPermissions(final Map<Permission, Boolean> permissions) {
        this.permissions.clear();
        this.permissions.putAll(permissions);
    }

    @Override
    public boolean hasPermission(Permission permission) {
        // A key explicitly set to false yields false; a key never set falls through to true.
        if (permissions.containsKey(permission)) {
            return permissions.get(permission);
        }
        // by default we allow, since this is a permission flag.
        return true;
    }

    public ClassifierAdapter setPermission(final Permission permissionKey, final boolean permission) {
        permissions.put(permissionKey, permission);
        return this;
    }

    public Map<TrackingType, Boolean> getTrackingTypes() {
        return tracking;
    }

    public void setTrackingTypes(final Map<TrackingType, Boolean> trackingTypes) {
        this.tracking.clear();
        this.tracking.putAll(trackingTypes);
    }

    @Override
    public boolean hasTrackingType(final TrackingType trackingType) {
        // Mirrors hasPermission with the opposite default: only a type explicitly set to true
        // counts as tracked.
        if (tracking.containsKey(trackingType)) {
            return tracking.get(trackingType);
        }
        //by default no tracking
        return false;
    }

    public ClassifierAdapter setTrackingType(final TrackingType trackingType, final boolean tracking) {
        this.tracking.put(trackingType, tracking);
        return this;
    }

    public ClassifierAdapter setTransformation(Transformation transformation) {
        this.transformation = transformation;
        return this;
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public Predicate<String> getValueParser() {
        return valueParser;
    }

    public ClassifierAdapter setValueParser(Predicate<String> valueParser) {
        this.valueParser = valueParser;
        return this;
    }

    @Override
    public List<String> getRoles() {
        return roles;
    }

    /**
     * Keeps the given list reference, unlike the map setters, which copy.
     */
    public ClassifierAdapter setRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    @Override
    public Target getTarget() {
        return target;
    }

    public ClassifierAdapter setTarget(Target target) {
        this.target = target;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Chaining form of setEnabled.
     */
    public ClassifierAdapter enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
