/*
 * Ties an entity variable to the handler method where it appears. Editable, protection and
 * required values come from the wrapped EntityVarInfo. Equality, hash and ordering depend only on
 * the controller method description and the variable name. Two instances from different handlers
 * that share those two values are therefore equal, even when their EntityVarInfo differs.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import org.velriren.ee.commons.discovery.api.model.EntityVarInfo;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;

public class EditableVarInfo extends VarLocationInfo
        implements Comparable<EditableVarInfo>
{
    /**
     * Source of the editable, protection and required values. The name, type and warning are
     * copied into the superclass once, in the constructor.
     */
    EntityVarInfo info;

    public EditableVarInfo(HandlerSummary handler, EntityVarInfo info)
    {
        super(info.getName(), info.getTypeClass(), handler.getMethodInfo(), info.getWarning());
        this.info = info;
    }

    public String getEditable()
    {
        return info.getEditable();
    }

    public String getProtection()
    {
        return info.getProtection();
    }

    @Override
    public boolean isRequired()
    {
        return info.isRequired();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields that equals compares, and treats null as 0, so equal objects
        // hash alike.
        result = prime * result + ((getMethodInfo().getControllerMethodDesc() == null) ? 0 : getMethodInfo().getControllerMethodDesc().hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EditableVarInfo other = (EditableVarInfo) obj;
        // A null method description equals only another null description. The name is compared the
        // same way below.
        if (getMethodInfo().getControllerMethodDesc() == null) {
            if (other.getMethodInfo().getControllerMethodDesc() != null) {
                return false;
            }
        }
        else if (!getMethodInfo().getControllerMethodDesc().equals(other.getMethodInfo().getControllerMethodDesc())) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        }
        else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(EditableVarInfo info)
    {
        // Orders first by method description, then by name, both with String.compareTo. Unlike
        // equals, this needs both descriptions and both names to be non-null.
        if (getMethodInfo().getControllerMethodDesc().compareTo(info.getMethodInfo().getControllerMethodDesc()) != 0) {
            return getMethodInfo().getControllerMethodDesc().compareTo(info.getMethodInfo().getControllerMethodDesc());
        }
        else {
            return this.name.compareTo(info.name);
        }
    }

}
