/*
 * Spots id-like property names by a case-insensitive suffix match and maps the part before the
 * suffix to an entity class.
 */
package org.velriren.ee.commons.discovery.entity;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.discovery.resolve.NoEntity;

public class IdFieldNameMatcher {
    public static final String ID = "id";

    private final String[] validIdNames;

    public IdFieldNameMatcher(String... endings) {
        // Endings are lower-cased once, so each match only lower-cases the property.
        this.validIdNames = new String[endings.length];
        for (int i = 0; i < endings.length; i++) {
            validIdNames[i] = endings[i].toLowerCase();
        }
    }

    public boolean matches(String property) {
        property = property.toLowerCase();
        for (int i = 0; i < validIdNames.length; i++) {
            // The endings are tried in the order they were given, and the first match wins.
            if (property.endsWith(validIdNames[i])) {
                return true;
            }
        }
        return false;
    }

    public Class<?> getEntityType(String property) {
        String lowerCase = property.toLowerCase();
        for (int i = 0; i < validIdNames.length; i++) {
            if (lowerCase.endsWith(validIdNames[i])) {
                // For "userId" with ending "id", the prefix "user" is capitalized and looked up.
                // getEntityClass ignores case, and NoEntity.TYPE comes back unless a known
                // SecureIdentifiable entity matches.
                String capitalize = StringUtils.capitalize(property.substring(0, property.length() - validIdNames[i].length()));
                return EntityMapper.getRealEntityClass(capitalize);
            }
        }
        return NoEntity.TYPE;
    }

}
