/*
 * Stand-in for the DataWeave expression language, which the Mule runtime brings and no registry here serves.
 * It evaluates only paths over the binding context: a binding name, then ".name" steps and "[binding]" steps into maps,
 * such as payload.parts[partName].content. A TypedValue met on the way is unwrapped.
 */
package stub.el;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.el.ExpressionExecutionException;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.el.ValidationResult;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;

public class PathExpressionLanguage implements DefaultExpressionLanguageFactoryService, ExpressionLanguage {

  private static final String NAME = "[A-Za-z_]\\w*";
  private static final Pattern PATH = Pattern.compile(NAME + "(\\." + NAME + "|\\[" + NAME + "\\])*");
  private static final Pattern STEP = Pattern.compile("\\.(" + NAME + ")|\\[(" + NAME + ")\\]");

  @Override
  public ExpressionLanguage create() {
    return this;
  }

  @Override
  public String getName() {
    return "path expression language stand-in";
  }

  @Override
  public ValidationResult validate(String expression) {
    // Only bare paths pass validation here, whereas DataWeave accepts full expressions with
    // operators and functions.
    return PATH.matcher(expression.trim()).matches() ? ValidationResult.success()
        : ValidationResult.failure("Not a path over the bindings: '" + expression.trim() + "'", expression);
  }

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    String path = expression.trim();
    ValidationResult validation = validate(path);
    if (!validation.isSuccess()) {
      throw new ExpressionExecutionException(createStaticMessage(validation.errorMessage().get()));
    }
    String root = path.split("[.\\[]", 2)[0];
    Object value = lookup(context, root, path);
    Matcher step = STEP.matcher(path).region(root.length(), path.length());
    while (step.find()) {
      if (value instanceof TypedValue) {
        value = ((TypedValue<?>) value).getValue();
      }
      if (!(value instanceof Map)) {
        throw new ExpressionExecutionException(createStaticMessage("'" + step.group() + "' of '" + path + "' steps into no map"));
      }
      Object key = step.group(1) != null ? step.group(1) : ((TypedValue<?>) lookup(context, step.group(2), path)).getValue();
      value = ((Map<?, ?>) value).get(key);
    }
    if (value instanceof TypedValue) {
      return (TypedValue<?>) value;
    }
    // Like the real language, a map comes out as a new ordered map, not the input itself
    return value instanceof Map ? new TypedValue<>(new LinkedHashMap<>((Map<?, ?>) value), DataType.fromObject(value))
        : new TypedValue<>(value, DataType.fromObject(value));
  }

  private static Object lookup(BindingContext context, String name, String path) {
    return context.lookup(name)
        .orElseThrow(() -> new ExpressionExecutionException(createStaticMessage("No binding '" + name + "' for '" + path + "'")));
  }

  @Override
  public TypedValue<?> evaluate(String expression, DataType expectedOutputType, BindingContext context) {
    return evaluate(expression, context);
  }

  @Override
  public TypedValue<?> evaluateLogExpression(String expression, BindingContext context) {
    return evaluate(expression, context);
  }

  @Override
  public void addGlobalBindings(BindingContext bindingContext) {}

  @Override
  public Iterator<TypedValue<?>> split(String expression, BindingContext context) {
    // Always throws here, whereas DataWeave splits the result into an iterator of values.
    throw new UnsupportedOperationException("split");
  }
}
