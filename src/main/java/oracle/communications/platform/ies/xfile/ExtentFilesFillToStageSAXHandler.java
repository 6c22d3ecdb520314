/*
 * Fills the objects already registered in a Stage from an XML extent document, one SAX event at a
 * time. The document nests extent, object, field, element, key and value tags. startElement reads
 * attributes into cursor fields such as the current object, field name and pending operations, and
 * characters gathers text into a stack of buffers, one per open tag. endElement pops that text and
 * turns it into a FieldValue whose target type comes from reflecting on the field of the object's
 * class, then stores it. Tags must nest in order: object inside extent, field inside object,
 * element or key/value inside field, and each value after its key.
 */
package oracle.communications.platform.ies.xfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import oracle.communications.platform.annotations.IESWeakRefIdentifier;
import oracle.communications.platform.ies.CollectionFieldValue;
import oracle.communications.platform.ies.ExternalReferenceFieldValue;
import oracle.communications.platform.ies.FieldOperation;
import oracle.communications.platform.ies.FieldValue;
import oracle.communications.platform.ies.FieldValueOperation;
import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.MapFieldValue;
import oracle.communications.platform.ies.ReflectionUtil;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.StageReferenceFieldValue;
import oracle.communications.platform.ies.exceptions.IesInvalidRelationException;
import oracle.communications.platform.persistence.impl.WeakReferenceDAO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class ExtentFilesFillToStageSAXHandler extends DefaultHandler2 {

  private Stage stage = null;
  private StageProcessingListener listener = null;

  /**
   * startElement pushes one buffer and endElement pops it, so a child's text never mixes with its
   * parent's text; characters always writes to the top buffer.
   */
  private Stack<StringBuffer> textContext = null;

  /**
   * Operation from the open extent tag, used for objects that have no operation attribute of their
   * own; set back to null when the extent closes.
   */
  private StageObjectOperation stageObjectOperation = null;
  /**
   * Object of the open object tag, looked up by oid in the stage; the field, element, key and
   * value tags write into it.
   */
  private StageObject stageObject = null;
  private String fieldName = null;
  private FieldOperation fieldOperation = null;
  /**
   * Shared by element and key tags; each one's end tag reads it and then resets it.
   */
  private FieldValueOperation fieldValueOperation = null;
  /**
   * Converted map key, held from the end of a key tag until the end of the value tag that follows
   * it.
   */
  private FieldValue key = null;

  /**
   * Every oid the document names must already exist in the stage; the listener only gets warnings,
   * raised for unknown locale codes.
   */
  public ExtentFilesFillToStageSAXHandler(Stage stage, StageProcessingListener listener) {
    this.stage = stage;
    this.listener = listener;
    textContext = new Stack<StringBuffer>();
    stageObjectOperation = null;
    stageObject = null;
    fieldName = null;
    fieldOperation = null;
    fieldValueOperation = null;
    key = null;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // Pushed before any checks, so every start tag has exactly one buffer for the single pop in
    // endElement.
    textContext.push(new StringBuffer());

    if (qName.equals("extent")) {
      String operation = attributes.getValue("operation");
      if (operation != null) {
        // Enum.valueOf throws IllegalArgumentException for an unknown name, and it leaves this
        // method as is rather than as a SAXException.
        stageObjectOperation = Enum.valueOf(StageObjectOperation.class, operation);
      }
    } else if (qName.equals("object")) {
      String oid = attributes.getValue("oid");
      if (oid == null) {
        throw new SAXException();
      }
      // The object is looked up, not created, so an oid absent from the stage aborts the parse.
      stageObject = stage.getObject(new OID(oid));
      if (stageObject == null) {
        throw new SAXException();
      }

      String className = attributes.getValue("class");
      if (className == null) {
        throw new SAXException();
      }
      stageObject.setClassName(className);

      String version = attributes.getValue("version");
      if (version == null) {
        throw new SAXException();
      }
      stageObject.setMetadata(MetadataKeys.VERSION_KEY, version);

      String operation = attributes.getValue("operation");
      if (operation != null) {
        // The object's own operation takes precedence over the extent's; with neither present the
        // object's operation is null.
        stageObject.setOperation(Enum.valueOf(StageObjectOperation.class, operation));
      } else {
        stageObject.setOperation(stageObjectOperation);
      }
    } else if (qName.equals("field")) {
      fieldName = attributes.getValue("name");
      if (fieldName == null) {
        throw new SAXException();
      }

      String fieldMode = attributes.getValue("mode");
      if (fieldMode != null) {
        // Mode is kept as field metadata because endElement reads it back to decide whether to
        // store the field's value.
        stageObject.setFieldMetadata(fieldName, MetadataKeys.FIELD_MODE_KEY, fieldMode);
        if (fieldMode.equals("skip")) {
          // A skipped field makes the whole object an update, and its values are not written in
          // endElement.
          stageObject.setOperation(StageObjectOperation.update);
        }
      }

      String fieldFormat = attributes.getValue("format");
      if (fieldFormat != null) {
        stageObject.setFieldMetadata(fieldName, MetadataKeys.FIELD_FORMAT_KEY, fieldFormat);
      }

      String operation = attributes.getValue("operation");
      if (operation != null) {
        // Only set when the attribute is present; the field end tag resets it, so a field without
        // the attribute leaves it null.
        fieldOperation = Enum.valueOf(FieldOperation.class, operation);
      }
    } else if (qName.equals("element")) {
      String operation = attributes.getValue("operation");
      if (operation != null) {
        fieldValueOperation = Enum.valueOf(FieldValueOperation.class, operation);
      }
    } else if (qName.equals("key")) {
      String operation = attributes.getValue("operation");
      if (operation != null) {
        fieldValueOperation = Enum.valueOf(FieldValueOperation.class, operation);
      }
    } else if (qName.equals("value")) {
      // map values carry no attributes
    } else {
      // Any unknown tag name stops the parse.
      throw new SAXException();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    StringBuffer sb = textContext.pop();
    // Text is trimmed, and text that is only whitespace becomes null; e.g. "  \n  " is null, which
    // getFieldValue maps to an empty collection or map, or to null.
    String valueString = sb.toString().trim();
    if (valueString.length() == 0) {
      valueString = null;
    }

    if (qName.equals("extent")) {
      stageObjectOperation = null;
      // extent and object tags may contain only child tags and whitespace, never text of their
      // own.
      if (valueString != null) {
        throw new SAXException();
      }
    } else if (qName.equals("object")) {
      stageObject = null;
      if (valueString != null) {
        throw new SAXException();
      }
    } else if (qName.equals("field")) {
      // Format was stored as field metadata by startElement and is read back here.
      String format = (String)stageObject.getFieldMetadata(fieldName, MetadataKeys.FIELD_FORMAT_KEY);

      Class<?> type;
      try {
        Class<?> clazz = Class.forName(stageObject.getClassName());
        Field field = ReflectionUtil.getField(clazz, fieldName);
        if (field == null) {
          throw new SAXException("No such field: " + clazz.getName() + ":" + fieldName);
        }
        // A field with this annotation is converted as WeakReferenceDAO, whatever its declared
        // type.
        if (field.getAnnotation(IESWeakRefIdentifier.class) != null) {
          type = WeakReferenceDAO.class;
        } else {
          type = field.getType();
        }
      } catch (ClassNotFoundException e) {
        throw new SAXException(e);
      }

      // Only this tag's own text is converted; the text of its element or key/value children went
      // to their own buffers.
      FieldValue value = getFieldValue(type, format, valueString);
      if (value != null) {
        if ("skip".equals(stageObject.getFieldMetadata(fieldName, MetadataKeys.FIELD_MODE_KEY))) {
        } else if (stageObject.getFieldValue(fieldName) == null) {
          stageObject.setFieldValue(fieldName, value);
        }
      }

      // Resetting these makes a stray element or value outside a field fail instead of writing to
      // the previous field.
      fieldName = null;
      fieldOperation = null;
      key = null;
    } else if (qName.equals("element")) {
      if ("skip".equals(stageObject.getFieldMetadata(fieldName, MetadataKeys.FIELD_MODE_KEY))) {
      } else {
        // The collection is created by the first element and reused for later ones; a
        // non-collection value already on the field is an error.
        FieldValue fieldValue = stageObject.getFieldValue(fieldName);
        CollectionFieldValue dfieldValue;
        if (fieldValue instanceof CollectionFieldValue) {
          dfieldValue = (CollectionFieldValue)fieldValue;
        } else if (fieldValue == null) {
          dfieldValue = new CollectionFieldValue();
          stageObject.setFieldValue(fieldName, dfieldValue);
        } else {
          throw new SAXException();
        }
        // Set on every element, so the collection ends up with the operation of the enclosing
        // field tag.
        dfieldValue.setFieldOperation(fieldOperation);

        Class<?> type;
        try {
          Class<?> clazz = Class.forName(stageObject.getClassName());
          Field field = ReflectionUtil.getField(clazz, fieldName);
          if (field == null) {
            throw new SAXException("No such field: " + clazz.getName() + ":" + fieldName);
          }
          // The element type is the single type argument of a parameterized Collection field:
          // List<String> gives String, while a nested List<List<String>> or a wildcard argument is
          // rejected because it is not a Class.
          Type dtype = field.getGenericType();
          if (!(dtype instanceof ParameterizedType)) {
            throw new SAXException();
          }
          ParameterizedType ptype = (ParameterizedType)dtype;
          Type rawType = ptype.getRawType();
          if (!(rawType instanceof Class)) {
            throw new SAXException();
          }
          if (!Collection.class.isAssignableFrom((Class<?>)rawType)) {
            throw new SAXException();
          }
          Type[] paramTypes = ptype.getActualTypeArguments();
          if (paramTypes.length != 1) {
            throw new SAXException();
          }
          Type paramType = paramTypes[0];
          if (!(paramType instanceof Class)) {
            throw new SAXException();
          }
          type = (Class<?>)paramType;
        } catch (ClassNotFoundException e) {
          throw new SAXException(e);
        }

        // No format is passed, so enum elements are not read by name and fall through to hex
        // deserialization.
        FieldValue value = getFieldValue(type, null, valueString);
        // Blank element text gives null for non-container types, and nothing is added to the
        // collection.
        if (value != null) {
          value.setOperation(fieldValueOperation);
          dfieldValue.add(value);
        }

        fieldValueOperation = null;
      }
    } else if (qName.equals("key")) {
      Class<?> type;
      try {
        Class<?> clazz = Class.forName(stageObject.getClassName());
        Field field = ReflectionUtil.getField(clazz, fieldName);
        if (field == null) {
          throw new SAXException("No such field: " + clazz.getName() + ":" + fieldName);
        }
        Type dtype = field.getGenericType();
        if (!(dtype instanceof ParameterizedType)) {
          throw new SAXException();
        }
        ParameterizedType ptype = (ParameterizedType)dtype;
        Type rawType = ptype.getRawType();
        if (!(rawType instanceof Class)) {
          throw new SAXException();
        }
        // The key type is the first type argument of a Map field; Map<String, Long> gives String.
        if (!Map.class.isAssignableFrom((Class<?>)rawType)) {
          throw new SAXException();
        }
        Type[] paramTypes = ptype.getActualTypeArguments();
        if (paramTypes.length != 2) {
          throw new SAXException();
        }
        Type paramType = paramTypes[0];
        if (!(paramType instanceof Class)) {
          throw new SAXException();
        }
        type = (Class<?>)paramType;
      } catch (ClassNotFoundException e) {
        throw new SAXException(e);
      }

      // A blank key gives null here, which makes the following value tag fail its key check.
      key = getFieldValue(type, null, valueString);
      if (key != null) {
        key.setOperation(fieldValueOperation);
      }

      fieldValueOperation = null;
    } else if (qName.equals("value")) {
      // Each value needs a key converted just before it in the same field.
      if (key == null) {
        throw new SAXException();
      }

      FieldValue fieldValue = stageObject.getFieldValue(fieldName);
      MapFieldValue dfieldValue;
      if (fieldValue instanceof MapFieldValue) {
        dfieldValue = (MapFieldValue)fieldValue;
      } else if (fieldValue == null) {
        dfieldValue = new MapFieldValue();
        stageObject.setFieldValue(fieldName, dfieldValue);
      } else {
        throw new SAXException();
      }
      // Applied on each value tag, so the map ends up with the field tag's operation.
      dfieldValue.setFieldOperation(fieldOperation);

      Class<?> type;
      try {
        Class<?> clazz = Class.forName(stageObject.getClassName());
        Field field = ReflectionUtil.getField(clazz, fieldName);
        if (field == null) {
          throw new SAXException("No such field: " + clazz.getName() + ":" + fieldName);
        }
        Type dtype = field.getGenericType();
        if (!(dtype instanceof ParameterizedType)) {
          throw new SAXException();
        }
        ParameterizedType ptype = (ParameterizedType)dtype;
        Type rawType = ptype.getRawType();
        if (!(rawType instanceof Class)) {
          throw new SAXException();
        }
        if (!Map.class.isAssignableFrom((Class<?>)rawType)) {
          throw new SAXException();
        }
        Type[] paramTypes = ptype.getActualTypeArguments();
        if (paramTypes.length != 2) {
          throw new SAXException();
        }
        // The value type is the second type argument; Map<String, Long> gives Long.
        Type paramType = paramTypes[1];
        if (!(paramType instanceof Class)) {
          throw new SAXException();
        }
        type = (Class<?>)paramType;
      } catch (ClassNotFoundException e) {
        throw new SAXException(e);
      }

      FieldValue value = getFieldValue(type, null, valueString);
      // Unlike elements, a blank value is still put, with null as the value.
      dfieldValue.put(key, value);

      // Cleared so that every value must be preceded by its own key.
      key = null;
    } else {
      throw new SAXException();
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // The parser may deliver one text node in several chunks; appending joins them into the same
    // buffer.
    StringBuffer sb = textContext.peek();
    sb.append(ch, start, length);
  }

  /**
   * Tests are tried in order: primitives and wrappers, the literal null, OID and GUID references,
   * String, numbers, Date, Locale, enums by name, byte arrays, and last a hex-encoded serialized
   * object. Since the reference-typed tests use type.isAssignableFrom, a field of type Object or
   * Comparable matches the String test, so its text must be quoted.
   */
  private FieldValue getFieldValue(Class<?> type, String format, String value) throws SAXException {
    // Blank text only yields an empty container for collection and map types; for every other type
    // it yields null, and the caller then stores nothing.
    if (value == null) {
      if (Collection.class.isAssignableFrom(type)) {
        return new CollectionFieldValue();
      } else if (Map.class.isAssignableFrom(type)) {
        return new MapFieldValue();
      } else {
        return null;
      }
    } else if (type.equals(long.class) || (type.equals(Long.class) && !value.equals("null"))) {
      try {
        return new FundamentalFieldValue(Long.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.equals(int.class)) {
      try {
        return new FundamentalFieldValue(Integer.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.equals(short.class) || (type.equals(Short.class) && !value.equals("null"))) {
      try {
        return new FundamentalFieldValue(Short.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.equals(byte.class) || (type.equals(Byte.class) && !value.equals("null"))) {
      try {
        return new FundamentalFieldValue(Byte.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.equals(double.class)) {
      try {
        return new FundamentalFieldValue(Double.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.equals(float.class)) {
      try {
        return new FundamentalFieldValue(Float.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.equals(char.class) || (type.equals(Character.class) && !value.equals("null"))) {
      if (value.startsWith("'\\u") && value.endsWith("'") && value.length() == 8) {
        try {
          return new FundamentalFieldValue((char) Integer.parseInt(value.substring(3, 7), 16));
        } catch (NumberFormatException e) {
          throw new SAXException(e);
        }
      } else if (value.startsWith("'") && value.endsWith("'") && value.length() > 2) {
        return new FundamentalFieldValue(value.charAt(1));
      } else {
        throw new SAXException();
      }
    } else if (type.equals(boolean.class) || (type.equals(Boolean.class) && !value.equals("null"))) {
      try {
        // Boolean.valueOf yields true only for "true" in any letter case, and false for all other
        // text.
        return new FundamentalFieldValue(Boolean.valueOf(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (value.equals("null")) {
      return new FundamentalFieldValue(null);
    } else if (value.startsWith("oracle.communications.platform.ies.xfile.OID:")) {
      // The text after the first colon is the identifier, since the prefix contains no other
      // colon.
      String oidString = value.substring(value.indexOf(':') + 1);
      OID oid = new OID(oidString);
      StageObject dstageObject = stage.getObject(oid);
      if (dstageObject == null) {
        throw new IesInvalidRelationException("No object for OID  " + oidString);
      }
      return new StageReferenceFieldValue(stage, oid);
    } else if (value.startsWith("oracle.communications.platform.ies.xfile.GUID:")) {
      String guidString = value.substring(value.indexOf(':') + 1);
      GUID guid = new GUID(guidString);
      // A GUID found in the stage becomes a stage reference, and otherwise an external reference,
      // with no error.
      StageObject dstageObject = stage.getObject(guid);
      if (dstageObject != null) {
        return new StageReferenceFieldValue(stage, guid);
      } else {
        return new ExternalReferenceFieldValue(guid);
      }
    } else if (type.isAssignableFrom(String.class)) {
      // Strings must be wrapped in double quotes, which are removed with no unescaping; "\"\""
      // gives the empty string.
      if (value.startsWith("\"") && value.endsWith("\"")) {
        return new FundamentalFieldValue(value.substring(1,value.length()-1));
      } else {
        throw new SAXException();
      }
    } else if (type.isAssignableFrom(BigDecimal.class)) {
      try {
        // MathContext.UNLIMITED keeps every digit of the text.
        return new FundamentalFieldValue(new BigDecimal(value, MathContext.UNLIMITED));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.isAssignableFrom(BigInteger.class)) {
      try {
        return new FundamentalFieldValue(new BigInteger(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.isAssignableFrom(Number.class)) {
      try {
        return new FundamentalFieldValue(new BigDecimal(value, MathContext.UNLIMITED));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.isAssignableFrom(Integer.class)) {
      try {
        return new FundamentalFieldValue(new Integer(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.isAssignableFrom(Float.class)) {
      try {
        return new FundamentalFieldValue(new Float(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.isAssignableFrom(Double.class)) {
      try {
        return new FundamentalFieldValue(new Double(value));
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    } else if (type.isAssignableFrom(Date.class)) {
      // Epoch milliseconds are tried first; text that is not a long is parsed in the format
      // Date.toString produces, in the US locale.
      try {
        return new FundamentalFieldValue(new Date(Long.parseLong(value)));
      } catch (NumberFormatException e) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        try {
          return new FundamentalFieldValue(dateFormat.parse(value));
        } catch (ParseException e1) {
          throw new SAXException(e1);
        }
      }
    } else if (type.isAssignableFrom(Locale.class)) {
      int magic;
      try {
        // The first four characters are read as hex; text shorter than four characters or not hex
        // counts as locale text.
        magic = Integer.parseInt(value.substring(0, 4), 16);
      } catch (NumberFormatException e) {
        magic = -1;
      } catch (IndexOutOfBoundsException e) {
        magic = -1;
      }

      // a serialized-stream header falls through to the hex deserialization below
      if (magic == 0xACED) {
      } else {
        String lang = null;
        String country = null;
        String variant = null;
        // Text splits at the first two underscores: "de" gives a language only, "en_US" a language
        // and country, and "en_US_POSIX" adds the variant POSIX.
        int mark1 = value.indexOf('_');
        int mark2 = value.indexOf('_', mark1 + 1);
        if (mark1 == -1) {
          lang = value;
        } else if (mark1 != -1 && mark2 == -1) {
          lang = value.substring(0, mark1);
          country = value.substring(mark1 + 1);
        } else if (mark1 != -1 && mark2 != -1) {
          lang = value.substring(0, mark1);
          country = value.substring(mark1 + 1, mark2);
          variant = value.substring(mark2 + 1);
        }

        // Unknown language or country codes only warn through the listener; the Locale is still
        // built from them.
        if (!Arrays.asList(Locale.getISOLanguages()).contains(lang)) {
          listener.warningExceptionOccurred(new SAXException());
        }

        if (country == null) {
          return new FundamentalFieldValue(new Locale(lang));
        }

        if (!Arrays.asList(Locale.getISOCountries()).contains(country)) {
          listener.warningExceptionOccurred(new SAXException());
        }

        if (variant == null) {
          return new FundamentalFieldValue(new Locale(lang, country));
        }

        return new FundamentalFieldValue(new Locale(lang, country, variant));
      }
    }

    // Enums are read by constant name only when the field's format metadata is enum_name; other
    // enum values are read as serialized objects.
    if (type.isEnum() && (format != null) && format.equals("enum_name")) {
      try {
        return new FundamentalFieldValue(Enum.valueOf((Class<? extends Enum>)type, value));
      } catch (IllegalArgumentException e) {
        throw new SAXException(e);
      }
    }

    if (type.isArray()) {
      Class<?> dtype = type.getComponentType();
      if (dtype.equals(byte.class)) {
        try {
          // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
          // so wrapped text decodes.
          return new FundamentalFieldValue(Base64.getMimeDecoder().decode(value));
        } catch (IllegalArgumentException e) {
          throw new SAXException(e);
        }
      } else if (Byte.class.isAssignableFrom(dtype)) {
        // Byte[] fields get the same decoded bytes, boxed one by one.
        try {
          byte[] b = Base64.getMimeDecoder().decode(value);
          Byte[] db = new Byte[b.length];
          for (int i = 0; i < b.length; i++) {
            db[i] = new Byte(b[i]);
          }
          return new FundamentalFieldValue(db);
        } catch (IllegalArgumentException e) {
          throw new SAXException(e);
        }
      }
    }

    // otherwise the value is a hex-encoded serialized object, read only from primitives, the
    // classes of java.lang, java.math, java.sql, java.time and java.util (not their subpackages)
    // and, where the field's type is a class other than Object, that class and its subclasses
    int nvalue = value.length();
    // Two hex digits per byte, so text of odd length cannot be decoded.
    if (nvalue % 2 != 0) {
      throw new SAXException();
    }
    byte[] b = new byte[nvalue / 2];
    for (int i = 0; i < nvalue; i += 2) {
      try {
        b[i / 2] = Integer.valueOf(value.substring(i, i + 2), 16).byteValue();
      } catch (NumberFormatException e) {
        throw new SAXException(e);
      }
    }

    try {
      // resolveClass is called for each class named in the stream; the check uses the array's
      // element class, so String[][] is tested as String, and type is the target type of this
      // call.
      return new FundamentalFieldValue(new ObjectInputStream(new ByteArrayInputStream(b)) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          Class<?> clazz = super.resolveClass(desc);
          Class<?> dclazz = clazz;
          while (dclazz.isArray()) {
            dclazz = dclazz.getComponentType();
          }
          if (dclazz.isPrimitive() || dclazz.getName().matches("java\\.(lang|math|sql|time|util)\\.[^.]+")
              || (type != Object.class && !type.isInterface() && type.isAssignableFrom(dclazz))) {
            return clazz;
          }
          // InvalidClassException is an IOException, so a rejected class reaches the caller as a
          // SAXException.
          throw new InvalidClassException(clazz.getName(), "not read as a value of " + type.getName());
        }
      }.readObject());
    } catch (IOException e) {
      throw new SAXException(e);
    } catch (ClassNotFoundException e) {
      throw new SAXException(e);
    }
  }

}
