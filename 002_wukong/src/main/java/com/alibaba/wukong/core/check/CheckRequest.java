/*
 * Validates a request object by reflection before it is sent. Every field of the request's own
 * class that carries ClassFieldName is read, and a null value is rejected when the field is marked
 * NEED. Non-null values are checked against the optional ClassFieldValueRange or
 * ClassFieldLenRange bounds. Dispatch is by declared field type, so an annotated field must be
 * Long, Integer, String or ArrayList; any other declared type throws. The first failing field ends
 * the check with a RequestException naming that field.
 */
package com.alibaba.wukong.core.check;

import com.alibaba.wukong.core.base.RequestException;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CheckRequest {
    public static void checkRequestParams(ServiceRequest request) throws RequestException {
        // getDeclaredFields covers only the concrete request class, so annotated fields inherited
        // from a superclass are not checked; setAccessible lets private fields be read.
        for (Field field : request.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                // Fields without ClassFieldName are skipped entirely, even if they carry a range
                // annotation.
                if (!field.isAnnotationPresent(ClassFieldName.class)) {
                    continue;
                }

                Object value = field.get(request);
                // Null handling for all types happens here: an OPTIONAL null field is skipped
                // before any type or range check, so every branch below sees a non-null value.
                if (null == value) {
                    ClassFieldName checkAnnotation = field.getAnnotation(ClassFieldName.class);
                    if (checkAnnotation.attr() == Import.NEED) {
                        throw new RequestException(field.getName() + " is null, the value is need ");
                    }
                    // optional fields may be left null
                    continue;
                }

                Class<?> type = field.getType();
                ClassFieldName checkAnnotation = field.getAnnotation(ClassFieldName.class);
                // The declared type must match exactly; a field declared as long, int, List or
                // Number falls through to the final else and throws.
                if (type.equals(Long.class)) {
                    if (null == value) {
                        if (checkAnnotation.attr() == Import.NEED) {
                            throw new RequestException(field.getName() + " is null, the value is need");
                        }
                        continue;
                    }

                    // check value range;
                    long val = (Long) (value);
                    if (!field.isAnnotationPresent(ClassFieldValueRange.class)) {
                        continue; // not check;
                    }

                    ClassFieldValueRange range = field.getAnnotation(ClassFieldValueRange.class);
                    // Bounds are inclusive and compared as long, and with both defaults
                    // (Long.MIN_VALUE, Long.MAX_VALUE) any value passes. For example, minValue 1
                    // and maxValue 100 reject 0 and 101 but accept 1 and 100.
                    if (val < range.minValue() || val > range.maxValue()) {
                        throw new RequestException(field.getName() + " isn't in range ["
                            + range.minValue() + ", " + range.maxValue() + "].");
                    }
                } else if (type.equals(Integer.class)) {
                    if (null == value) {
                        if (checkAnnotation.attr() == Import.NEED) {
                            throw new RequestException(field.getName() + " is null, the value is need");
                        }
                        continue;
                    }

                    // check value range;
                    int ival = (Integer) (value);
                    if (!field.isAnnotationPresent(ClassFieldValueRange.class)) {
                        continue; // not check;
                    }
                    ClassFieldValueRange range = field.getAnnotation(ClassFieldValueRange.class);
                    // The int is widened to long for the comparison, so a range wider than int is
                    // compared without overflow.
                    if (ival < range.minValue() || ival > range.maxValue()) {
                        throw new RequestException(field.getName() + " value isn't in range ["
                            + range.minValue() + ", " + range.maxValue() + "].");
                    }
                } else if (type.equals(String.class)) {
                    // check length;
                    String text = (String) (value);
                    // An empty string is rejected even on an OPTIONAL field; only a null optional
                    // string gets through, by the earlier skip.
                    if (null == text || 0 == text.length()) {
                        throw new RequestException(field.getName() + " is null or length is zero");
                    }
                    if (!field.isAnnotationPresent(ClassFieldLenRange.class)) {
                        continue; // not check;
                    }

                    ClassFieldLenRange range = field.getAnnotation(ClassFieldLenRange.class);
                    // Length bounds are inclusive: minLen 2 and maxLen 4 accept "ab" and "abcd"
                    // but reject "a" and "abcde".
                    if (text.length() < range.minLen() || text.length() > range.maxLen()) {
                        throw new RequestException(field.getName() + " length isn't in range ["
                            + range.minLen() + ", " + range.maxLen() + "].");
                    }
                } else if (type.equals(ArrayList.class)) {
                    ArrayList<Object> array = (ArrayList<Object>) value;
                    // An empty list fails whether the field is NEED or OPTIONAL; the field's
                    // single range annotation is then applied to each element.
                    if (array.size() == 0) {
                        throw new RequestException(field.getName() + " size is zero.");
                    }

                    // Each element is checked by its runtime type; elements that are not String,
                    // Integer or Long, including null elements, pass unchecked.
                    for (Object object : array) {
                        if (object instanceof String) {
                            String text = (String) (object);
                            // This continue moves to the next element of the list, not to the next
                            // field.
                            if (!field.isAnnotationPresent(ClassFieldLenRange.class)) {
                                continue; // not check;
                            }

                            ClassFieldLenRange range = field
                                .getAnnotation(ClassFieldLenRange.class);
                            if (text.length() < range.minLen() || text.length() > range.maxLen()) {
                                throw new RequestException(field.getName()
                                    + " length isn't in range [" + range.minLen() + ", "
                                    + range.maxLen() + "].");
                            }
                        } else if (object instanceof Integer) {
                            // check value range;
                            int ival = (Integer) (object);
                            if (!field.isAnnotationPresent(ClassFieldValueRange.class)) {
                                continue; // not check;
                            }
                            ClassFieldValueRange range = field
                                .getAnnotation(ClassFieldValueRange.class);
                            if (ival < range.minValue() || ival > range.maxValue()) {
                                throw new RequestException(field.getName()
                                    + " value isn't in range [" + range.minValue() + ", "
                                    + range.maxValue() + "].");
                            }
                        } else if (object instanceof Long) {
                            // check value range;
                            long lval = (Long) (object);
                            if (!field.isAnnotationPresent(ClassFieldValueRange.class)) {
                                continue; // not check;
                            }
                            ClassFieldValueRange range = field
                                .getAnnotation(ClassFieldValueRange.class);
                            if (lval < range.minValue() || lval > range.maxValue()) {
                                throw new RequestException(field.getName()
                                    + " value isn't in range [" + range.minValue() + ", "
                                    + range.maxValue() + "].");
                            }
                        }
                    }
                } else {
                    // An annotated field whose declared type has no branch is reported as a
                    // request error.
                    throw new RequestException("invalid " + field.getName() + " field type");
                }
            } catch (IllegalArgumentException e) {
                // Reflection errors are printed and the loop moves on to the next field, so that
                // field is not validated.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
