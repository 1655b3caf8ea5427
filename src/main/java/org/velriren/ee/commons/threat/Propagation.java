package org.velriren.ee.commons.threat;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.config.ConfigProperty;
import org.slf4j.Logger;

/**
 * A propagation is the text we will display to the user to help them to understand where the attack was
 * introduced into the system
 */
public class Propagation {
  String title;
  String value;
  String where;

  /**
   * Returned as is by getStack; toPropagation fills it in stack-frame order.
   */
  List<ConsoleStack> stack = new ArrayList<>();


  public Propagation() {
  }

  public Propagation(String title, String value, String where) {

    this.title = title;
    this.value = value;
    this.where = where;
  }


  public String getTitle() {
    return title;
  }

  public String getValue() {
    return value;
  }

  public String getWhere() {
    return where;
  }

  public List<ConsoleStack> getStack() {
    return stack;
  }

  public static class ConsoleStack {

    String where;
    String type;


    public ConsoleStack() {
    }

    public ConsoleStack(String where, String type) {
      this.where = where;
      this.type = type;
    }

    public String getWhere() {
      return where;
    }

    public String getType() {
      return type;
    }
  }

  /**
   * Create a list of stack frames that indicate where the vulnerability occurred
   *
   * @param type The type of vulnerability
   * @param taintedValue The tainted value
   * @param logger The logger used to trace the stack
   * @param source The source info, which provides the sink stack on non-Java platforms
   * @return A list of propagations
   */
  public static List<Propagation> vulnerability(VulnerabilityType type, String taintedValue, Logger logger, VulnerabilitySourceInfo source) {
    // Stays empty on a non-Java platform when source is null or not a SinkStackContainer.
    List<Propagation> propagation = new ArrayList<>();
    if (ConfigProperty.DEFAULT_PLATFORM.isEqualTo(VulnerabilityType.Platform.JAVA)) {
      StackSpot spot = StackSpot.forSink();
      if (logger.isTraceEnabled()) {
        // create stack trace with packages cleaned
        StringBuilder sb = new StringBuilder();
        sb.append("Vulnerability found\n");
        boolean first = true;
        for (StackTraceElement element : spot.getStackTrace()) {
          // Only the leading org.velriren.ee. frames are dropped; once one frame is appended, every
          // later frame is kept, agent frames included.
          if (!first || !element.getClassName().startsWith("org.velriren.ee.")) {
            sb.append(element.toString());
            first = false;
          }
        }
        logger.trace(sb.toString());
      }
      propagation.add(new JavaStack(type, taintedValue, spot).toPropagation());

    } else if (source instanceof SinkStackContainer) {
      propagation.add(((SinkStackContainer) source).getSinkStack().toPropagation());
    }
    return propagation;
  }

  /**
   * A stack that can be converted into a propagation
   */
  public interface Stack {

    Propagation toPropagation();

  }

  /**
   * Create a call stack for a java thread
   */
  public static class JavaStack implements Stack {

    private final VulnerabilityType type;
    private final String taintedValue;
    private final StackSpot spot;

    public JavaStack(VulnerabilityType type, String taintedValue, StackSpot spot) {
      this.type = type;
      this.taintedValue = taintedValue;
      this.spot = spot;
    }


    /**
     * Create a stack description from a raw java StackSpot, without any type information
     * @param taintedValue The last element that was tainted
     * @param spot The stack spot
     */
    public static Stack toStack(String taintedValue, StackSpot spot) {
      // With a null type, fillSpecialCases sets no title, so the title comes from a frame or stays
      // "Operation".
      return new JavaStack(null, taintedValue, spot);
    }

    @Override
    public Propagation toPropagation() {
      Propagation propagation = new Propagation();
      propagation.title = "Operation";
      propagation.where = "";
      propagation.value = taintedValue;
      // True when the vulnerability type alone fixes the sink title, so the first shown frame is
      // highlighted even if no frame matches below. A matching frame can still overwrite this
      // title.
      boolean highlight = fillSpecialCases(propagation);
      boolean typeSet = false;

      StackTraceElement[] elements = spot.getStackTrace();
      for (int j = 0; j < elements.length; j++) {
        StackTraceElement element = elements[j];
        String name = element.getClassName();

        // get operation which changed the value that way
        if (!typeSet && name.contains("org.velriren.ee.dataflow") && name.contains("Aspect") && !name.contains("Internal")) {
          // Only the first matching frame names the operation. For example, StringBuilderAspect
          // with method appendToString gives "StringBuilder.append().toString()". That frame is
          // itself skipped by addIfNeeded, so the highlight passes to the next kept frame.
          highlight = true;
          String className = name.substring(name.lastIndexOf('.') + 1).replace("Aspect", "");
          propagation.title = className + "." + mapMethodName(element.getMethodName());
          typeSet = true;
        } else if (!typeSet && name.equals("org.velriren.enterprise.agent.core.javaxservlet.DevtoolRequestWrapper") && !element.getMethodName().equals("taint")) {
          //http request
          propagation.title = "HttpRequest." + element.getMethodName() + "()";
          // Names the request accessor, for example getParameter gives
          // "HttpRequest.getParameter()".
          typeSet = true;
          highlight = true;
        } else if ((!typeSet) && (type == VulnerabilityType.SQL_INJECTION) && name.equals("org.hibernate.impl.AbstractQueryImpl")) {
          // Applies only to SQL injection, where a Hibernate query frame names the flow as HQL.
          propagation.title = "HQLQuery.create()";
          typeSet = true;
          highlight = true;
        }

        // Returns false once a frame has taken the highlight, so only a later title match can
        // highlight another frame.
        highlight = addIfNeeded(propagation, name, element, highlight);
      }
      return propagation;
    }

    /**
     * Frames from lib. and from the listed org.velriren packages are left out entirely and never take
     * the highlight. Kept frames matched by nonRelevantClass are marked disabled and pass the
     * highlight on. While highlight is set, the next other kept frame is marked and sets where as
     * class:line.
     */
    private boolean addIfNeeded(Propagation propagation, String name, StackTraceElement element, boolean highlight) {
      // add the element to the stack of that value
      if ((name.startsWith("lib.") || name.startsWith("org.velriren.") &&
          (name.startsWith("org.velriren.ee.agent") ||
              name.startsWith("org.velriren.ee.dataflow") ||
              name.startsWith("org.velriren.enterprise") ||
              name.startsWith("org.velriren.ee.commons")
          ))) {
        // no needed
      } else {
        ConsoleStack stack = new ConsoleStack();
        stack.where = element.toString();
        propagation.stack.add(stack);
        if (nonRelevantClass(element.getClassName())) {
          stack.type = "disabled";
        } else if (highlight) {
          stack.type = "highlight";
          propagation.where = element.getClassName() + ":" + element.getLineNumber();
          highlight = false;
        }
      }
      return highlight;
    }

    /**
     * Returns true when the type alone fixes the sink call shown as the title. Other types and
     * null return false and keep "Operation".
     */
    boolean fillSpecialCases(Propagation propagation) {
      if (type != null) {
        switch (type) {
          case TRUST_BOUNDARY_VIOLATION:
            propagation.title = "HttpSession.setAttribute()";
            return true;
          case HEADER_INJECTION:
            propagation.title = "HttpResponse.setHeader()";
            return true;
          case REFLECTION_INJECTION:
            propagation.title = "Class.forName()";
            return true;
          case CMD_INJECTION:
            propagation.title = "Runtime.exec()";
            return true;
          case LOG_INJECTION:
            propagation.title = "Logger.log()";
            return true;
          case UNVALIDATED_REDIRECT:
            propagation.title = "HttpResponse.sendRedirect()";
            return true;
          case NO_HTTP_ONLY_COOKIE:
          case INSECURE_COOKIE:
          case NO_SAME_SITE_COOKIE:
            propagation.title = "HttpResponse.addCookie()";
            return true;
          case REGEX_DOS:
            propagation.title = "Matcher.matches()";
            return true;
          case PCI_CLEAR_PARAMETER_VIOLATION:
            propagation.title = "HttpRequest.getParameter()";
            return true;
          case HARDCODED_PASSWORD:
            propagation.title = "Variable.access()";
            return true;
          case AUTOCOMPLETE_MISSING:
          case CLICKJACKING_CONTROL_MISSING:
          case HSTS_HEADER_MISSING:
          case XCONTENTTYPE_HEADER_MISSING:
          case XXSSPROTECTION_HEADER_DISABLED:
          case CACHE_CONTROLS_MISSING:
          case CSP_HEADER_INSECURE:
          case CSP_HEADER_MISSING:
          case HTML_RESOURCE_INTEGRITY:
            propagation.title = "HttpResponse.close()";
            return true;
        }
      }
      return false;
    }

    /**
     * Checks if a class is relevant to show
     *
     * @param name The class name
     * @return true if the class should be marked as disabled
     */
    boolean nonRelevantClass(String name) {
      return (name.startsWith("org.velriren.ee") && !name.startsWith("org.velriren.ee.samples")) ||
          name.startsWith(Packages.ORG_SPRINGFRAMEWORK.dotFormat()) ||
          name.startsWith("java") ||
          name.startsWith("sun.") ||
          name.startsWith(Packages.ORG_APACHE.dotFormat()) ||
          name.startsWith("org.velriren.filter") ||
          name.startsWith("org.velriren.enterprise") ||
          name.startsWith("org.hibernate") ||
          name.startsWith(Packages.FREEMARKER.dotFormat());
    }

    /**
     * For example, "trim" becomes "trim()".
     */
    String mapMethodName(String methodName) {
      if (methodName.equals("appendToString")) {
        return "append().toString()";
      } else {
        return methodName + "()";
      }
    }

  }

}
