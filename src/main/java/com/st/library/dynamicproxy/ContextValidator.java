package com.st.library.dynamicproxy;

import com.st.library.analyticscore.AnalyticsContext;

import java.lang.reflect.Field;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ContextValidator {

    private static final Logger logger = LogManager.getLogger(ContextValidator.class.getName());

    // Method to check if any field annotated with @AbortIfNull is null
    boolean areAllFieldsSet(AnalyticsContext context) {
        Class<?> clazz = AnalyticsContext.class;
        // getDeclaredFields excludes inherited fields, so only fields declared in AnalyticsContext
        // itself are checked.
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            Boolean isNull = isAnnotatedFieldNull(context, field);
            if (Boolean.TRUE.equals(isNull)) {
                logger.error(field.toString() + " is null");
                // Stops at the first null field, so only that one is logged.
                return false;
            }
        }
        return true; // Return true if all required fields are set
    }

    private boolean isAnnotatedFieldNull(AnalyticsContext context, Field field) {
        try {
            field.setAccessible(true);
            // Check if the field is annotated with @AbortIfNull
            if (field.getAnnotation(AbortIfNull.class) == null) {
                return false;
            }
            return field.get(context) == null;
        } catch (IllegalAccessException e) {
            logger.error("illegal access exception in areAllFieldsSet method\n" + e.getMessage());
        }
        // A field that cannot be read counts as set and never blocks a call.
        return false;
    }

}
