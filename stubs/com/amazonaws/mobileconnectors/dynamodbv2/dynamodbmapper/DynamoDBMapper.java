// Stands in for the AWS Mobile SDK's DynamoDBMapper (aws-android-sdk-ddb-mapper, not served). The tables live in
// this process as items of the served AttributeValue model: save writes an item under its hash and range key, and
// query answers the items of one hash key that meet the range condition, ordered by the range attribute, on the
// table or on the global secondary index that the condition's attribute (or withIndexName) names.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamoDBMapper {
    private static final Map<String, Map<String, Map<String, AttributeValue>>> TABLES = new HashMap<>();

    /**
     * The client is ignored. TABLES is static, so every mapper in this process shares one set of
     * tables, unlike the SDK's mapper, which sends each call to DynamoDB through its client.
     */
    public DynamoDBMapper(AmazonDynamoDB client) {
    }

    public void save(Object object) {
        Map<String, AttributeValue> item = toItem(object);
        AttributeValue hashValue = item.get(keyName(object.getClass(), null, false));
        if (hashValue == null) {
            throw new IllegalArgumentException("Null value for the hash key of " + object.getClass().getName());
        }
        synchronized (TABLES) {
            // An item with no range key value is filed under hash|null, while DynamoDB refuses an
            // item that lacks a range key its table declares.
            table(object.getClass()).put(hashValue + "|" + item.get(keyName(object.getClass(), null, true)), item);
        }
    }

    public <T> PaginatedQueryList<T> query(Class<T> clazz, DynamoDBQueryExpression<T> expression) {
        if (expression.rangeKeyConditions.size() > 1) {
            throw new IllegalArgumentException("Illegal query expression: DynamoDB accepts up to ONE range key condition.");
        }
        Map.Entry<String, Condition> range = expression.rangeKeyConditions.isEmpty() ? null
                : expression.rangeKeyConditions.entrySet().iterator().next();
        String index = expression.indexName;
        if (index == null && range != null && !range.getKey().equals(keyName(clazz, null, true))) {
            index = indexOfRangeKey(clazz, range.getKey());
        }
        String hashName = keyName(clazz, index, false);
        final String rangeName = range != null ? range.getKey() : keyName(clazz, index, true);
        AttributeValue hashValue = toItem(expression.hashKeyValues).get(hashName);

        List<Map<String, AttributeValue>> rows = new ArrayList<>();
        synchronized (TABLES) {
            for (Map<String, AttributeValue> row : table(clazz).values()) {
                if (hashValue.equals(row.get(hashName)) && (rangeName == null || row.get(rangeName) != null)
                        && (range == null || matches(row.get(rangeName), range.getValue()))) {
                    rows.add(row);
                }
            }
        }
        List<T> items = new ArrayList<>();
        if (rangeName != null) {
            rows.sort((a, b) -> compare(a.get(rangeName), b.get(rangeName)));
        }
        for (Map<String, AttributeValue> row : rows) {
            items.add(toObject(clazz, row));
        }
        return new PaginatedQueryList<>(items);
    }

    private static boolean matches(AttributeValue value, Condition condition) {
        List<AttributeValue> args = condition.getAttributeValueList();
        switch (ComparisonOperator.fromValue(condition.getComparisonOperator())) {
            case GT:
                return compare(value, args.get(0)) > 0;
            case LT:
                return compare(value, args.get(0)) < 0;
            case BETWEEN:
                return compare(value, args.get(0)) >= 0 && compare(value, args.get(1)) <= 0;
            // Only GT, LT and BETWEEN are handled, and any other operator throws, while DynamoDB
            // key conditions also take EQ, LE, GE and BEGINS_WITH.
            default:
                throw new IllegalArgumentException("Unsupported operator " + condition.getComparisonOperator());
        }
    }

    private static int compare(AttributeValue a, AttributeValue b) {
        return a.getN() != null ? new BigDecimal(a.getN()).compareTo(new BigDecimal(b.getN())) : a.getS().compareTo(b.getS());
    }

    private static Map<String, Map<String, AttributeValue>> table(Class<?> type) {
        return TABLES.computeIfAbsent(type.getAnnotation(DynamoDBTable.class).tableName(), name -> new LinkedHashMap<>());
    }

    private static Map<String, AttributeValue> toItem(Object object) {
        Map<String, AttributeValue> item = new HashMap<>();
        try {
            for (Method getter : getters(object.getClass())) {
                Object value = getter.invoke(object);
                if (value != null) {
                    item.put(attributeName(getter), value instanceof String ? new AttributeValue().withS((String) value)
                            : new AttributeValue().withN(value.toString()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return item;
    }

    private static <T> T toObject(Class<T> type, Map<String, AttributeValue> item) {
        try {
            T object = type.newInstance();
            for (Method getter : getters(type)) {
                AttributeValue value = item.get(attributeName(getter));
                if (value != null) {
                    Class<?> t = getter.getReturnType();
                    // Only String, double and long properties read back. Any other type is filled
                    // from a long, so an int, Double or Boolean property fails here, where the
                    // SDK's mapper converts it.
                    Object v = t == String.class ? value.getS() : t == double.class
                            ? (Object) new BigDecimal(value.getN()).doubleValue() : (Object) new BigDecimal(value.getN()).longValue();
                    type.getMethod("set" + getter.getName().substring(3), t).invoke(object, v);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<Method> getters(Class<?> type) {
        List<Method> getters = new ArrayList<>();
        // Only get-prefixed methods count, while the SDK's mapper also takes is-prefixed getters
        // of boolean properties.
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
                    && method.getDeclaringClass() != Object.class && !method.isAnnotationPresent(DynamoDBIgnore.class)) {
                getters.add(method);
            }
        }
        return getters;
    }

    private static String attributeName(Method getter) {
        DynamoDBAttribute attribute = getter.getAnnotation(DynamoDBAttribute.class);
        String property = getter.getName().substring(3);
        return attribute != null && !attribute.attributeName().isEmpty() ? attribute.attributeName()
                : Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    /**
     * The hash or range key of the table (index null) or of the named global secondary index.
     */
    private static String keyName(Class<?> type, String index, boolean range) {
        for (Method getter : getters(type)) {
            DynamoDBIndexHashKey indexHash = getter.getAnnotation(DynamoDBIndexHashKey.class);
            DynamoDBIndexRangeKey indexRange = getter.getAnnotation(DynamoDBIndexRangeKey.class);
            boolean key = index == null ? getter.isAnnotationPresent(range ? DynamoDBRangeKey.class : DynamoDBHashKey.class)
                    : range ? indexRange != null && index.equals(indexRange.globalSecondaryIndexName())
                    : indexHash != null && index.equals(indexHash.globalSecondaryIndexName());
            if (key) {
                return attributeName(getter);
            }
        }
        return null;
    }

    private static String indexOfRangeKey(Class<?> type, String attribute) {
        for (Method getter : getters(type)) {
            DynamoDBIndexRangeKey indexRange = getter.getAnnotation(DynamoDBIndexRangeKey.class);
            if (indexRange != null && attribute.equals(attributeName(getter))) {
                return indexRange.globalSecondaryIndexName();
            }
        }
        throw new IllegalArgumentException("Illegal query expression: no table or index has the range key " + attribute);
    }
}
