/*
 * Dispatches dynamic entity calls on their method-name prefix (find, load, lock, remove, create)
 * and on the argument count, forwarding each to the EjbService that the parent class supplies.
 * internalInvoke reads the prefix, then an optional "By" suffix, which stripFields turns into
 * property paths. A leading Boolean argument selects the cached variant of the find calls.
 * Argument counts that do not fit a recognised shape raise MagicException with a label naming the
 * class and method, while names that match no branch fall through to
 * ServiceMetaClass.internalInvoke.
 */
package com.gd.magic.groovy;

import com.gd.magic.Entity;
import com.gd.magic.MagicException;
import com.gd.magic.ejb3.EjbService;

import java.io.Serializable;

/**
 * automatic find/create/load/lock/remove method support
 * 
 * &lt;code&gt;User.find("from User") &lt;/code&gt;
 * 
 * &lt;code&gt;User.create() &lt;/code&gt;
 * 
 * &lt;code&gt;User.createByName(name) &lt;/code&gt;
 * 
 * &lt;code&gt;User.loadById(100) &lt;/code&gt;
 * 
 * &lt;code&gt;User.lock(100) &lt;/code&gt;
 * 
 * the last one can be automatic invoked if it's an entity object
 * 
 * &lt;code&gt;User user = User.find("from User where name = ?", name) &lt;/code&gt;
 * 
 * &lt;code&gt;user.lock(); &lt;/code&gt;
 * 
 */
public class EntityMetaClass extends ServiceMetaClass {

  public EntityMetaClass(Class entityClass) {
    super(entityClass);
  }

  /**
   * Builds the label used in error messages, e.g. class User and method findByName give
   * "User_findByName".
   */
  private String getMethodDescInError(Class theClass, String methodName) {
    return theClass.getSimpleName()+"_"+methodName;
  }

  /**
   * True only for a non-null Boolean argument, which the find branches read as the cache flag
   * placed before the query or the field values.
   */
  private boolean isCacheableParam(Object param) {
    if (param != null && (param.getClass() == Boolean.class || param.getClass() == Boolean.TYPE)) {
      return true;
    } else {
      return false;
    }
  }

  protected Object internalInvoke(Object object, String methodName, Object[] arguments) {
    Class theClass = getTheClass();
    
    EjbService ejbService = getEjbService();
    if (methodName.startsWith("find")) {
      // substring(4) removes "find", so s is empty for a plain find call and otherwise holds the
      // suffix tested below.
      String s = methodName.substring(4);
      if (s.equals("")) {
        if (arguments.length == 1) {
          return ejbService.find((String) arguments[0], null); // findxxx('from table')
        } else if (arguments.length == 2) {
          // With two arguments, a Boolean first means (cache flag, query); otherwise the pair is
          // read as (query, Object[] parameters).
          if (isCacheableParam(arguments[0])) {
            return ejbService.find(((Boolean) arguments[0]).booleanValue(), (String) arguments[1], null); // findxxx(boolean, 'from table')
          } else {
            return ejbService.find((String) arguments[0], (Object[]) arguments[1]); // findxxx('from table where a=?',param)
          }
        } else if (arguments.length == 3) {
          if (isCacheableParam(arguments[0])) {
            return ejbService.find(((Boolean) arguments[0]).booleanValue(), (String) arguments[1], (Object[]) arguments[2]); // findxxx(boolean, 'from table where a=?',param)
          } else {
            throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
          }
        } else {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
      }
      if (s.startsWith("By")) {
        String[] fields = stripFields(s.substring(2));
        // One more argument than fields means a leading cache flag, e.g. findByNameAndAge("x")
        // called with (true, "bob", 3) has 2 fields and 3 arguments, so aug receives "bob" and 3
        // copied from index 1.
        if (arguments.length == fields.length + 1) {
          // When the count is fields+1 but the first argument is not a Boolean, the call is
          // rejected rather than treated as plain field values.
          if (isCacheableParam(arguments[0])) {
            Object[] aug = new Object[fields.length];
            System.arraycopy(arguments, 1, aug, 0, fields.length);
            return ejbService.findByFields(((Boolean) arguments[0]).booleanValue(), theClass, fields, aug); // findxxxByxxxAndxxx(boolean, value, param)
          } else {
            throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
          }
        } else if (arguments.length == fields.length) {
          return ejbService.findByFields(theClass, fields, arguments); // findxxxByxxxAndxxx(value, param)
        } else {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
      }
      // findAll accepts either no arguments or a single cache flag.
      if (s.equals("All")) {
        if (arguments.length == 0) {
          return ejbService.findAll(theClass); // findAll()
        } else if (arguments.length == 1) {
          if (isCacheableParam(arguments[0])) {
            return ejbService.findAll(((Boolean) arguments[0]).booleanValue(), theClass); // findAll(boolean)
          } else {
            throw new MagicException("argument can only be boolean value in "+getMethodDescInError(theClass, methodName));
          }
        } else {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
      }
    } else if (methodName.startsWith("load")) {
      // "load" also has four letters; a plain load takes exactly one id, which must be
      // Serializable.
      String s = methodName.substring(4);
      if (s.equals("")) {
        if (arguments.length == 1) {
          return ejbService.load(theClass, (Serializable) arguments[0]); // loadxxx(id)
        } else {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
      }
      if (s.startsWith("By")) {
        String[] fields = stripFields(s.substring(2));
        if (arguments.length != fields.length) {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
        return ejbService.loadByFields(theClass, fields, arguments); // loadxxxByxxx(value)
      }
    } else if (methodName.startsWith("lock")) {
      String s = methodName.substring(4);
      if (s.equals("")) {
        if (arguments.length == 1) {
          return ejbService.lock(theClass, (Serializable) arguments[0]); // lockxxx(id)
        } else if (arguments.length == 0) {
          // With no arguments the receiver itself is locked, so object must be an Entity; the call
          // returns null.
          ejbService.lock((Entity) object); // entity.lockxxx()
          return null;
        } else {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
      }
    } else if (methodName.startsWith("remove")) {
      // "remove" and "create" both have six letters.
      String s = methodName.substring(6);
      if (s.equals("")) {
        // One argument is a query run with null parameter values; a second argument supplies an
        // Object[] of parameters.
        if (arguments.length == 1 || arguments.length == 2) {// entity.removexxx(hql, params)
          Object[] values = null;
          if (arguments.length == 2) {
            values = (Object[]) arguments[1];
          }
          ejbService.remove((String) arguments[0], values);
        } else if (arguments.length == 0) {
          ejbService.remove((Entity) object); // entity.remove()
        } else {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
        return null;
      }
      if (s.startsWith("By")) {
        String[] fields = stripFields(s.substring(2));
        if (arguments.length != fields.length) {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
        ejbService.removeByFields(theClass, fields, arguments); // removexxxByxxx(value)
        return null;
      }
    } else if (methodName.startsWith("create")) {
      String s = methodName.substring(6);
      if (s.equals("")) {
        // A plain create ignores whatever arguments were passed.
        return ejbService.create(theClass);
      }
      if (s.startsWith("By")) {
        String[] fields = stripFields(s.substring(2));
        if (arguments.length != fields.length) {
          throw new MagicException("wrong arguments size in "+getMethodDescInError(theClass, methodName));
        }
        return ejbService.createByFields(theClass, fields, arguments); // createxxxByxxx(param)
      }
    }

    // Any call that did not return above, such as findFoo or lockById, reaches the parent handler.
    return super.internalInvoke(object, methodName, arguments);
  }

  /**
   * Turns a suffix such as "Name_FirstAndAge" into ["name.first", "age"]: underscores become dots
   * for nested paths, "And" separates the fields, and each first letter is lowercased.
   */
  private String[] stripFields(String params) {
    // this is not safe enough, a field name containing "And" will be split wrongly
    params = params.replace('_', '.');
    String[] fields = params.split("And");
    // A bare "findBy" leaves an empty suffix, and "".split gives [""], so the empty first element
    // triggers the exception here.
    if (fields.length == 0 || fields[0].length() == 0) {
      throw new MagicException("no field provided");
    }
    for (int i = 0; i < fields.length; i++) {
      // force first letter as lower case
      fields[i] = Character.toLowerCase(fields[i].charAt(0)) + fields[i].substring(1);
    }
    return fields;
  }

}
