/*
 * Finds fields and methods by name through the class hierarchy, non-public ones included, and
 * makes them accessible before use. Field reads turn every failure into null. Method calls throw,
 * so callers of invokeMethod must handle both a failed lookup and an exception from the call
 * itself.
 */
package vng.com.sdk.internal

object ReflectionHelper {
  /**
   * Reads the named field declared on the class or a superclass, made accessible. Gives null when
   * there is no such field or it can't be read.
   */
  fun getFieldValue(clazz: Class<*>, fieldName: String, target: Any?): Any? {
    // Walks from clazz through each superclass until superclass returns null. The nearest
    // declaration of the name wins, so a field in a subclass hides a superclass field with the
    // same name.
    val field = generateSequence(clazz) { it.superclass }
      .firstNotNullOfOrNull { type -> type.declaredFields.firstOrNull { it.name == fieldName } } ?: return null
    return try {
      field.isAccessible = true
      field.get(target)
    } catch (ex: Exception) {
      null
    }
  }

  /**
   * Calls the method of that name whose parameters accept the arguments, looked up among the
   * public methods (inherited included), then the declared ones up the hierarchy. A null target
   * calls a static method. A failure propagates to the caller.
   */
  fun invokeMethod(clazz: Class<*>, methodName: String, target: Any?, args: Array<out Any?>): Any? {
    // Public methods are searched first, so a public overload, inherited or not, is picked before
    // a non-public method of the same name. Among matching overloads the first in reflection order
    // wins.
    val method = (clazz.methods.asSequence() + generateSequence(clazz) { it.superclass }.flatMap { it.declaredMethods.asSequence() })
      .firstOrNull { it.name == methodName && accepts(it.parameterTypes, args) }
      ?: throw NoSuchMethodException("${clazz.name}.$methodName")
    method.isAccessible = true
    // An exception thrown inside the called method reaches the caller wrapped in
    // InvocationTargetException.
    return method.invoke(target, *args)
  }

  /**
   * Counts must match. A non-null argument must be an instance of the parameter's boxed type, so
   * an Integer fits an int parameter. A null fits only a non-primitive parameter. For example,
   * passing {1} to getSessionDir fails because an Integer is not a String.
   */
  private fun accepts(types: Array<Class<*>>, args: Array<out Any?>): Boolean =
    types.size == args.size && types.indices.all { i ->
      args[i]?.let { types[i].kotlin.javaObjectType.isInstance(it) } ?: !types[i].isPrimitive
    }
}
