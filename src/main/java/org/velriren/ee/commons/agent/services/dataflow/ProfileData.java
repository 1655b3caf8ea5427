/*
 * Collects per-call-site counters for instrumented dataflow hooks and writes them out as HTML
 * reports or as a JSON-like text export. Each hooked call goes through get, which resolves the
 * caller either by a context lookup or by walking the stack. It then finds or creates the
 * ProfileData in DATA keyed by executed method plus caller method, and merges the filtered stack
 * into that entry's StackNode tree. A console "profile" command registered in the static
 * initializer triggers dumps, stack expansion, clearing and export. dumpProfiling groups entries
 * into ProfileDataSummary objects per executed method and writes the report files, while a
 * thread-local flag keeps calls made during a dump from being profiled.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import com.prirarex.cmd.server.CommandConsole;
import com.prirarex.cmd.server.CommandRegistration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.HtmlUtils;
import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.agent.services.InstrumentationTrackerService;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.ConfigProperty;

public class ProfileData {

	/**
	 * Holds true until the first dump runs; that dump writes profile_bootstrap.html and then
	 * clears all data, so later reports start from zero.
	 */
	private static AtomicBoolean first = new AtomicBoolean(true);

	final static String ASPECT_BASE = Packages.ORG_HDIV.dotFormat(".ee.dataflow");
	/**
	 * Class names accepted by matchAspect: any name ending in Aspect under the propagation, sink
	 * or source aspect packages below ASPECT_BASE, plus the jdk9 propagation package;
	 * Pattern.quote keeps the dots of the base literal.
	 */
	private static final Pattern[] packageAspect = { Pattern.compile(Pattern.quote(ASPECT_BASE) + "\\.asm\\.aspects\\.propagation\\..+Aspect"),
			Pattern.compile(Pattern.quote(ASPECT_BASE) + "\\.asm\\.aspects\\.sink\\..+Aspect"), Pattern.compile(Pattern.quote(ASPECT_BASE) + "\\.asm\\.aspects\\.source\\..+Aspect"),
			Pattern.compile(Pattern.quote(ASPECT_BASE) + "\\.jdk9\\.asm\\.aspects\\.propagation\\..+Aspect") };

	/**
	 * The key is executedClassMethod followed directly by callerClassMethod, e.g. "a.B.run()" and
	 * "c.D.call()" give "a.B.run()c.D.call()"; a concurrent map because hooks fire on many
	 * threads.
	 */
	public static Map<String, ProfileData> DATA = new ConcurrentHashMap<>();

	/**
	 * Executed methods added by "profile expand"; in FAST mode a context lookup whose executed
	 * method is listed here is ignored and the stack is walked instead.
	 */
	private static Set<String> expanded = new HashSet<String>();
	/**
	 * Class names of the registered analyzers, filled in the static initializer; findExecutedIndex
	 * uses them to find where analysis code begins on the stack.
	 */
	static Set<String> analyzers = new HashSet<>();
	/**
	 * callCount counts profileData calls that resolved an entry, uncaughtCallCount those that did
	 * not; clear resets both.
	 */
	private static long callCount = 0;
	private static long uncaughtCallCount = 0;
	/**
	 * Distinct responses passed to countResponse; reports show their number and summed byte
	 * length. Guarded by synchronizing on the list itself, and clear does not empty it.
	 */
	private final static List<HttpResponse> requestCount = new ArrayList<HttpResponse>();
	/**
	 * Time of the last dump; get compares against it so a dump is forced at most once per 60
	 * seconds, and only when a profiled call arrives.
	 */
	private static long lastDump = System.currentTimeMillis();
	/**
	 * Set per thread during forceDump so any instrumented call reached while the report is written
	 * gets null from get instead of being profiled again.
	 */
	private static volatile ThreadLocal<Boolean> dumping = new ThreadLocal<>();

	/**
	 * Two fractional digits for the KB size, e.g. 2048 bytes gives 2.0 and prints "2.00".
	 */
	private static DecimalFormat df = new DecimalFormat("#.00");

	static {
		// The command is registered only when a console service is available. The handler reads
		// the sub-command from args[1] and an optional class name from args[2].
		CommandConsole console = ServiceRegistryFactory.get(CommandConsole.class);
		if (console != null) {
			console.cmd("profile").expert().argsNum(2, 3).desc("dump - dumps profile info", "expand classname - expand classname stack info", "expand - clear expanded classes",
					"clear - clears all profile info", "export - sends all profile info to the output").register(new CommandRegistration.ArgsCommand() {

						@Override
						public String execute(String[] args) throws Exception {
							String subCommand = args[1];
							if (subCommand.equals("dump")) {
								forceDump();
								return "Profile dumped";
							} else if (subCommand.equals("expand")) {
								// With a name, "expand" adds it to the set, where it must match
								// the executedClassMethod form compared in getCallerInfo, e.g.
								// "a.B.run()"; without one the whole set is emptied.
								if (args.length > 2) {
									String className = args[2];
									expanded.add(className);
									return "Expanded class " + className + " total " + expanded.size() + "";
								}
								expanded.clear();
								return "Clear Expanded";
							} else if (subCommand.equals("clear")) {
								clear();
								return "Profile cleared";
							} else if (subCommand.equals("export")) {
								return export();
							}
							// An unknown sub-command yields a message rather than an exception.
							return "Invalid command format";
						}
					});

		}
		// This local shadows the static field of the same name, which is why the loop below
		// addresses the set through the class name.
		Analyzers analyzers = ServiceRegistryFactory.get(Analyzers.class);
		if (analyzers != null) {
			List<Analyzer> all = analyzers.getAnalyzers();
			for (Analyzer anl : all) {
				ProfileData.analyzers.add(anl.getClass().getName());
			}
		}
	}

	/**
	 * Per-entry counters: count is bumped by profileData, countRequest by countRequestProfileData,
	 * countTainted by whatever amount increaseTainted receives.
	 */
	Long count = 0L;
	Long countRequest = 0L;
	Long countTainted = 0L;

	/**
	 * callerClassMethod looks like "pkg.Class.method()"; the detail form adds the file and line,
	 * e.g. "pkg.Class.method(Class.java:42)", or "(Native Method)".
	 */
	String callerClassMethod;
	String callerClassMethodDetail;
	String executedClassMethod;

	/**
	 * Merged tree of stacks recorded for this caller; stays null until addStack gets a non-empty
	 * filtered stack.
	 */
	StackNode stackTree;

	/**
	 * When LOG_CALLS is FULL_FAST, each stack walk is compared with the context lookup and
	 * mismatches are printed.
	 */
	private static boolean CHECK_CONSISTENCY = ConfigProperty.LOG_CALLS.isEqualTo("FULL_FAST");
	private static InstrumentationTrackerService service = ServiceRegistryFactory.get(InstrumentationTrackerService.class);

	/**
	 * Aggregates every ProfileData of one executed method for the HTML report; its counters are
	 * sums over all callers added.
	 */
	public static class ProfileDataSummary {

		final String executed;
		Long count = 0L;
		Long countRequest = 0L;
		Long countTainted = 0L;
		Map<String, ProfileData> datas = new HashMap<>();

		public ProfileDataSummary(String executed) {
			this.executed = executed;
		}

		/**
		 * The first entry seen for a caller method is kept for display, but the counts of every
		 * added entry are summed into the totals.
		 */
		public void add(ProfileData data) {
			ProfileData storedData = datas.get(data.callerClassMethod);
			if (storedData == null) {
				datas.put(data.callerClassMethod, data);
			}
			count += data.getCount();
			countRequest += data.getCountRequest();
			countTainted += data.getCountTainted();
		}

		public Long getCount() {
			return count;
		}

		/**
		 * Writes one executed-method block: a header with the total, then callers by descending
		 * count. The loop stops at the first caller below 10 calls and prints "..." because, after
		 * sorting, all remaining callers are below 10 too. With dumpStack, each caller that has a
		 * tree also gets its own stack file linked by a relative path.
		 */
		public void toString(boolean dumpStack, Appendable appendable, String path, int index) {
			try {
				appendable.append("<div><div class=\"method-executed\">").append(Long.toString(count)).append(" calls of ").append(HtmlUtils.htmlEscape(executed)).append("</div>");

				List<ProfileData> d = new ArrayList<>(datas.values());
				Collections.sort(d, new Comparator<ProfileData>() {
					@Override
					public int compare(ProfileData o1, ProfileData o2) {
						// Multiplying by -1 turns the ascending comparison into descending order.
						return o1.getCount().compareTo(o2.getCount()) * -1;
					}
				});
				int indexData = 0;
				for (ProfileData data : d) {
					if (data.getCount() < 10) {
						appendable.append("<div class=\"less-than-10-data\">...</div>");
						break;
					}
					appendable.append("<div class=\"caller-info\"><div class=\"method-caller\"><span class=\"count\">").append(Long.toString(data.getCount()))
							.append(" (<span class=\"count-request\">").append(Long.toString(data.getCountRequest())).append("</span>/<span class=\"count-tainted\">")
							.append(Long.toString(data.getCountTainted())).append("</span>)</span> ").append(HtmlUtils.htmlEscape(data.callerClassMethodDetail));

					// indexData advances only when a stack file is written, so summary 3 links
					// stack-3-0.html, stack-3-1.html and so on; path is the report name, so the
					// link is e.g. "profile/stack-3-0.html".
					if (dumpStack && appendable != null && data.stackTree != null) {
						String stackFileName = "stack-" + Integer.toString(index) + "-" + Integer.toString(indexData++) + ".html";
						appendable.append("<span class=\"stack\"> | <a href=\"").append(path).append("/").append(stackFileName).append("\"> Stack</a></span></div>");
						dumpStackFile(path, data, stackFileName);
					} else {
						appendable.append("</div>");
					}
					appendable.append("</div>");
				}
				appendable.append("</div>");
			} catch (Exception e) {
				// A failure is written into the report itself when the target is a writer,
				// otherwise to standard error.
				if (appendable instanceof PrintWriter) {
					e.printStackTrace((PrintWriter) appendable);
				} else if (appendable instanceof Writer) {
					e.printStackTrace(new PrintWriter((Writer) appendable));
				} else {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Writes the file under the config directory plus path, matching the relative link written
		 * by toString; parent directories are created and any older file is overwritten. The same
		 * CSS and script are embedded so the tree can be expanded by clicking.
		 */
		private void dumpStackFile(String path, ProfileData data, String stackFileName) throws IOException {
			File dump = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue() + "/" + path, stackFileName);
			dump.getParentFile().mkdirs();
			BufferedWriter writer = new BufferedWriter(new FileWriter(dump, false));
			try {
				writer.append("<html><head>");
				String css = ProfileData.CSS_STYLESHEET;
				writer.append("<style>").append(css).append("</style>");
				writer.append("<script>").append(JAVASCRIPT).append("</script>");
				writer.append("</head><body onload=\"onload()\">");
				writer.append("<div><div class=\"method-executed\">" + count + " calls of " + executed + "</div>");

				writer.append("<div class=\"caller-info\"><div class=\"method-caller\"><span class\"count\">").append(String.valueOf(data.getCount())).append(" ")
						.append("(").append(String.valueOf(data.getCountRequest())).append("/").append(String.valueOf(data.getCountTainted())).append(")").append("</span> ")
						.append(data.callerClassMethodDetail).append("</div>");
				writer.append("<ul class=\"stack-elements\">");
				// Renders the merged stack as nested lists, children sorted by count.
				data.stackTree.toString(writer);
				writer.append("</ul>");
				writer.append("</div></body></html>");
			} finally {
				writer.close();
			}
		}

	}

	/**
	 * Counters start at zero; the argument order is caller, caller detail, then executed method.
	 */
	public ProfileData(String callerClassMethod, String callerClassMethodDetail, String executedClassMethod) {
		super();
		this.callerClassMethod = callerClassMethod;
		this.executedClassMethod = executedClassMethod;
		this.callerClassMethodDetail = callerClassMethodDetail;
	}

	public Long getCount() {
		return count;
	}

	public Long getCountTainted() {
		return countTainted;
	}

	public Long getCountRequest() {
		return countRequest;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public String getCallerClassMethod() {
		return callerClassMethod;
	}

	public void setCallerClassMethod(String callerClassMethod) {
		this.callerClassMethod = callerClassMethod;
	}

	public String getExecutedClassMethod() {
		return executedClassMethod;
	}

	public void setExecutedClassMethod(String executedClassMethod) {
		this.executedClassMethod = executedClassMethod;
	}

	public void increaseTainted(Long count) {
		countTainted += count;
	}

	/**
	 * Cuts the stack at the dev-tool filter frame; an empty result leaves the tree untouched. The
	 * first stack builds a single chain, and later ones are merged into it by StackNode.add.
	 */
	public void addStack(StackTraceElement[] stack) {
		List<StackTraceElement> filtered = filter(stack);
		if (filtered.isEmpty()) {
			return;
		}
		if (stackTree == null) {
			stackTree = new StackNode(filtered);
		} else {
			stackTree.add(filtered);
		}
	}

	public void setStack(StackNode stack) {
		stackTree = stack;
	}

	/**
	 * Keeps frames from the top down to, but excluding, the first frame of the DevtoolFilter
	 * class, e.g. [a, b, DevtoolFilter, c] gives [a, b]; with no such frame the whole stack is
	 * kept.
	 */
	private List<StackTraceElement> filter(StackTraceElement[] stack) {
		List<StackTraceElement> elements = new ArrayList<>();
		for (StackTraceElement el : stack) {
			String className = el.getClassName();
			if (className.startsWith("org.velriren.enterprise.agent.core.javaxservlet.DevtoolFilter")) {
				break;
			}
			elements.add(el);
		}
		return elements;
	}

	public void increaseRequest() {
		countRequest++;
	}

	@Override
	public String toString() {
		return "[" + count + " (" + countRequest + "/" + countTainted + ") " + executedClassMethod + "\n\t" + callerClassMethod + "]\n";
	}

	/**
	 * One frame in a merged call tree. Frames match on class and method only; count is how many
	 * merged stacks passed through the node, and multipleLines marks a node reached from another
	 * line of the same method.
	 */
	static class StackNode {

		String valueElement;
		String line;
		protected final StackTraceElement value;
		protected final List<StackNode> childs = new ArrayList<>();

		protected int count = 1;

		protected boolean multipleLines = false;

		/**
		 * Builds a chain where each element becomes the only child of the previous one; needs a
		 * non-empty list because of get(0), which addStack ensures.
		 */
		public StackNode(List<StackTraceElement> elements) {
			this(elements.get(0));
			StackNode node = this;
			for (int i = 1; i < elements.size(); i++) {
				node = node.add(new StackNode(elements.get(i)));
			}
		}

		public StackNode(StackTraceElement element) {
			value = element;
			extractValues(value.toString());
		}

		/**
		 * Splits StackTraceElement text, e.g. "com.acme.Foo.bar(Foo.java:12)": the first regex
		 * strips ".bar(Foo.java:12)" and leaves "com.acme.Foo". Removing that text again leaves
		 * line ".bar(Foo.java:12)", and the last regex shortens the packages to initials, giving
		 * "c.a.Foo".
		 */
		private void extractValues(String value) {
			valueElement = value.replaceAll("\\.+?[^.]+\\(.+\\)", "");
			line = value.replaceAll(valueElement, "");
			valueElement = valueElement.replaceAll("(\\w)(.+?)\\.+", "$1.");
		}

		/**
		 * Walks the incoming stack alongside the tree. A matching node is incremented, then the
		 * next frame is sought among its children; a new child is created at count 0 so the next
		 * step raises it to 1. Example: A(1)->B(1) plus [A,C] gives A(2) with children B(1) and
		 * C(1). A recursive frame is decremented first so the net count stays unchanged. A
		 * mismatch appends the rest as a chain, and a same-method frame on another line stops the
		 * merge.
		 */
		public void add(List<StackTraceElement> elements) {
			StackNode node = this;
			for (int i = 0; i < elements.size(); i++) {
				StackTraceElement el = elements.get(i);
				if (equals(node.value, el)) {
					if (node.value.getLineNumber() != el.getLineNumber()) {
						node.setMultipleLines(true);
						return;
					}
					node.increaseCount(1);
					if (i + 1 < elements.size()) {
						el = elements.get(i + 1);
						if (equals(node.value, el)) {
							node.increaseCount(-1);
						} else {
							boolean foundChild = false;
							synchronized (node.childs) {
								for (StackNode n : node.childs) {
									if (equals(n.value, el)) {
										node = n;
										foundChild = true;
										break;
									}
								}
							}
							if (!foundChild) {
								node = node.add(new StackNode(el));
								node.increaseCount(-1);
							}
						}
					}
				} else {
					node = node.add(new StackNode(el));
				}
			}
		}

		private void setMultipleLines(boolean multipleLines) {
			this.multipleLines = multipleLines;
		}

		/**
		 * Returns the appended child so callers can move into it.
		 */
		public StackNode add(StackNode node) {
			synchronized (childs) {
				childs.add(node);
			}
			return node;
		}

		public void increaseCount(int inc) {
			count += inc;
		}

		/**
		 * Line numbers are deliberately not compared, so different lines of one method match; add
		 * handles that difference through multipleLines.
		 */
		private boolean equals(StackTraceElement el1, StackTraceElement el2) {
			return el1.getClassName().equals(el2.getClassName()) && el1.getMethodName().equals(el2.getMethodName());
		}

		/**
		 * Emits this node as an li inside a ul, with a red star when multipleLines is set, then
		 * recurses into the children. The children are sorted by count in place under the lock,
		 * which also reorders the stored tree.
		 */
		public void toString(Appendable sb) {
			try {
				sb.append("<ul><li class=\"stack-element-more\">").append("<span class=\"stack-element-more-count\">(").append(Long.toString(count)).append(")</span>")
						.append("<span class=\"stack-element-caller\">").append(valueElement).append(line)
						.append(multipleLines ? "<span style=\"color:red;font-size:18px;\">*</span>" : "").append("</span>").append("</li>");
				synchronized (childs) {
					Collections.sort(childs, new Comparator<StackNode>() {
						@Override
						public int compare(StackNode o1, StackNode o2) {
							return compareInt(o1.count, o2.count) * -1;
						}
					});
					for (StackNode node : childs) {
						node.toString(sb);
					}
				}
				sb.append("</ul>");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Three-way integer comparison returning -1, 0 or 1.
		 */
		int compareInt(int x, int y) {
			return (x < y) ? -1 : ((x == y) ? 0 : 1);
		}
	}

	/**
	 * Entry point for each hooked call. While the thread is dumping, get returns null, so such
	 * calls are counted as uncaught.
	 */
	static void profileData() {
		ProfileData savedProfileData = get(true);
		if (savedProfileData != null) {
			callCount++;
			savedProfileData.setCount(savedProfileData.getCount() + 1);
		} else {
			uncaughtCallCount++;
		}
	}

	/**
	 * Resets the call counters and entries only; requestCount, expanded and lastDump keep their
	 * values.
	 */
	public static void clear() {
		callCount = 0;
		uncaughtCallCount = 0;
		DATA.clear();
	}

	/**
	 * Resolves the caller info stored for the id that ContextHolder holds for the current call.
	 */
	private static CallerInfo getContextInfo() {
		return service.findById(ContextHolder.getCallerInfo());
	}

	/**
	 * In FAST mode the cheap context lookup is used unless it returns null or its executed method
	 * has been expanded; otherwise the stack is walked.
	 */
	private static CallerInfo getCallerInfo() {
		if (ConfigProperty.LOG_CALLS.isEqualTo("FAST")) {
			CallerInfo cinfo = getContextInfo();
			if (cinfo != null && !expanded.contains(cinfo.executedClassMethod)) {
				return cinfo;
			}
		}
		return getComplexCallerInfo();
	}

	/**
	 * The executed method is the frame at findExecutedIndex. The caller is the first frame from
	 * there that is not agent core, an aspect, a "__hdiv" method or a string-concat helper.
	 * Example: [... SomeAspect.before, core.Y, app.Service.doIt(Service.java:40)] gives executed
	 * "pkg.SomeAspect.before()", caller "app.Service.doIt()" and detail
	 * "app.Service.doIt(Service.java:40)".
	 */
	private static CallerInfo getComplexCallerInfo() {
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
		int executedIndex = findExecutedIndex(stackTraces);
		if (executedIndex != -1) {
			String className = stackTraces[executedIndex].getClassName();
			String methodName = stackTraces[executedIndex].getMethodName();
			// jump over agent classes, asm aspects and generated frames
			while (stackTraces[executedIndex].getClassName().startsWith("org.velriren.enterprise.agent.core") || matchAspect(stackTraces[executedIndex])
					|| stackTraces[executedIndex].getMethodName().startsWith("__hdiv") || stackTraces[executedIndex].getClassName().contains("$$StringConcat")) {
				executedIndex++;
			}
			StackTraceElement element = stackTraces[executedIndex];
			String executedClassMethod = className + "." + methodName + "()";
			String cn = element.getClassName();
			String cnToFile = cn.substring(cn.lastIndexOf('.') + 1) + ".java";
			String callerClassMethod = cn + "." + element.getMethodName() + "()";
			String callerClassMethodDetail = cn + "." + element.getMethodName()
					+ (element.isNativeMethod() ? "(Native Method)" : ("(" + cnToFile + ":" + element.getLineNumber() + ")"));
			CallerInfo info = new CallerInfo(executedClassMethod, callerClassMethod, callerClassMethodDetail);
			// Each distinct mismatch text is printed once, using alreadyDumped; TraceClassAspect
			// calls are excluded from the check.
			if (CHECK_CONSISTENCY && !info.isSameCaller(getContextInfo()) && !info.executedClassMethod.contains("org.velriren.ee.dataflow.asm.aspects.propagation.TraceClassAspect")) {
				String toDump = "Real caller info:" + info + " Context caller info:" + getContextInfo();
				if (alreadyDumped.add(toDump)) {
					System.err.println(toDump);
				}
			}
			// executedIndex now points at the caller frame, so the recorded stack starts at the
			// caller.
			info.setStacks(Arrays.copyOfRange(stackTraces, executedIndex, stackTraces.length));
			return info;
		}
		return null;
	}

	/**
	 * insert=true creates missing entries, while insert=false only looks them up; in both modes
	 * the stack is merged into an entry that is found. The periodic dump runs after recording, and
	 * Math.abs keeps a clock step backwards from suppressing it.
	 */
	private static ProfileData get(boolean insert) {
		if (dumping.get() == Boolean.TRUE) {
			return null;
		}
		CallerInfo info = getCallerInfo();
		if (info != null) {
			String executedClassMethod = info.executedClassMethod;
			String callerClassMethod = info.callerClassMethod;
			String callerClassMethodDetail = info.callerClassMethodDetail;
			String key = executedClassMethod + callerClassMethod;
			ProfileData savedProfileData = DATA.get(key);
			if (insert && savedProfileData == null) {
				savedProfileData = new ProfileData(callerClassMethod, callerClassMethodDetail, executedClassMethod);
				DATA.put(key, savedProfileData);
			}
			if (savedProfileData != null && info.stacks != null) {
				savedProfileData.addStack(info.stacks);
			}
			if (Math.abs(System.currentTimeMillis() - lastDump) > 60000) {
				forceDump();
			}

			return savedProfileData;
		}

		return null;
	}

	/**
	 * Builds a JSON-like string with request totals, call counters and, per entry, its counters,
	 * names and recursive stack tree, in DATA iteration order.
	 */
	private static String export() {
		StringBuilder builder = new StringBuilder("{");
		builder.append("\"requestCount\":").append(requestCount.size()).append(",");
		int requestSize = 0;
		synchronized (requestCount) {
			for (HttpResponse res : requestCount) {
				requestSize += res.getByteArray().length;
			}
		}
		builder.append("\"requestSize\":").append(requestSize).append(",");
		builder.append("\"callCount\":").append(callCount).append(",");
		builder.append("\"uncaughtCallCount\":").append(uncaughtCallCount).append(",");
		builder.append("\"data\":[");
		List<ProfileData> datas = new ArrayList<>(DATA.values());
		for (int i = 0; i < datas.size(); i++) {
			ProfileData data = datas.get(i);
			if (i > 0) {
				builder.append(",");
			}
			builder.append("{");
			builder.append("\"count\":").append(data.count).append(",");
			builder.append("\"countRequest\":").append(data.countRequest).append(",");
			builder.append("\"countTainted\":").append(data.countTainted).append(",");
			builder.append("\"callerClassMethod\":\"").append(data.callerClassMethod).append("\",");
			builder.append("\"callerClassMethodDetail\":\"").append(data.callerClassMethodDetail).append("\",");
			builder.append("\"executedClassMethod\":\"").append(data.executedClassMethod).append("\",");
			builder.append("\"stackTree\":");
			exportStackNode(builder, data.stackTree);
			builder.append("}");
		}
		builder.append("]");
		builder.append("}");
		return builder.toString();
	}

	/**
	 * A missing tree is written as null; children follow the current list order, which a previous
	 * HTML dump may have sorted.
	 */
	private static void exportStackNode(StringBuilder builder, StackNode node) {
		if (node == null) {
			builder.append("null");
			return;
		}
		builder.append("{");
		builder.append("\"valueElement\":\"").append(node.valueElement).append("\",");
		builder.append("\"line\":\"").append(node.line).append("\",");
		builder.append("\"count\":").append(node.count).append(",");
		builder.append("\"multipleLines\":").append(node.multipleLines).append(",");
		builder.append("\"childs\":[");
		for (int i = 0; i < node.childs.size(); i++) {
			if (i > 0) {
				builder.append(",");
			}
			exportStackNode(builder, node.childs.get(i));
		}
		builder.append("]");
		builder.append("}");
	}

	/**
	 * Updates lastDump first so concurrent calls do not start another dump right away, and marks
	 * this thread as dumping while the report is written.
	 */
	private static void forceDump() {
		lastDump = System.currentTimeMillis();
		dumping.set(true);
		dumpProfiling();
		dumping.set(false);
	}

	/**
	 * Counts a request against an existing entry only; it never creates one and returns null when
	 * none is found.
	 */
	public static ProfileData countRequestProfileData() {
		ProfileData data = get(false);
		if (data != null) {
			data.increaseRequest();
		}
		return data;
	}

	/**
	 * The cheap prefix test runs before any regex is tried.
	 */
	public static boolean matchAspect(StackTraceElement element) {

		String cn = element.getClassName();
		if (cn.startsWith(ASPECT_BASE)) {
			for (Pattern pattern : packageAspect) {
				Matcher matcher = pattern.matcher(element.getClassName());
				if (matcher.matches()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans from the top frame. The first aspect frame wins immediately. A listed request-init,
	 * tainted, print-writer or validator class, or FilterContext.analyzers, reached first returns
	 * -1. Otherwise it records the last frame of the first analyzer or DevtoolRequestWrapper run
	 * and returns the next index, e.g. [MyAnalyzer.a, MyAnalyzer.b, app.X.y] gives app.X.y's
	 * index. The scan continues afterwards, so a deeper aspect or listed class still decides.
	 */
	public static int findExecutedIndex(StackTraceElement[] stackTraces) {
		int analyzer = -1;
		for (int i = 0; i < stackTraces.length; i++) {
			StackTraceElement e = stackTraces[i];
			String c = e.getClassName();
			if (ProfileData.matchAspect(e)) {
				return i;
			} else if (c.equals("org.velriren.ee.init.EERequestInitializer") || c.equals("org.velriren.ee.commons.agent.services.dataflow.TaintedUtils")
					|| c.equals("org.velriren.ee.commons.analyzers.http.ByteArrayPrintWriter") || c.equals("org.velriren.ee.filter.ValidatorHelperRequest")
					|| c.equals("org.velriren.ee.commons.analyzers.http.FilterContext") && e.getMethodName().equals("analyzers")) {
				return -1;
			} else if (analyzer == -1 && ProfileData.analyzers.contains(c)) {
				while (c.equals(stackTraces[i + 1].getClassName())) {
					i++;
				}
				analyzer = i;
			} else if (analyzer == -1 && c.startsWith("org.velriren.enterprise.agent.core.javaxservlet.DevtoolRequestWrapper")) {
				while (c.equals(stackTraces[i + 1].getClassName())) {
					i++;
				}
				analyzer = i;
			}

		}
		// With no analyzer frame, up to the first 15 frames are printed and the method returns 0.
		if (analyzer == -1) {
			System.out.println("**************************");
			for (int i = analyzer + 1; i < Math.min(stackTraces.length, 15); i++) {
				System.out.println(stackTraces[i]);
			}
			System.out.println("**************************");
		}
		if (analyzer != -1 && !stackTraces[analyzer + 1].getClassName().contains(".hdiv")
				&& stackTraces[analyzer + 1].getClassName().contains(Packages.INTERNAL_LIB.dotFormat())) {

		}
		return analyzer + 1;
	}

	/**
	 * Mismatch texts already printed by the consistency check in getComplexCallerInfo.
	 */
	private static final Set<String> alreadyDumped = new HashSet<>();

	/**
	 * Groups entries per executed method, sorts them by total and overwrites
	 * profile_bootstrap.html on the first dump or profile.html afterwards, both in the config
	 * directory. Output stops at the first summary below 10 calls. The elapsed time is printed at
	 * the end.
	 */
	public static void dumpProfiling() {
		long timestart = System.currentTimeMillis();
		boolean isFirst = first.getAndSet(false);
		if (isFirst) {
			System.out.println("----------  First Profile Dump --------");
		} else {
			System.out.println("----------  Profile Dump --------");
		}

		// E.g. entries (run(), callerA, 30) and (run(), callerB, 5) form one summary run() with 35
		// calls, where callerB shows as "..." because it is under 10.
		Map<String, ProfileDataSummary> map = new HashMap<>();
		for (ProfileData data : DATA.values()) {
			ProfileDataSummary summary = map.get(data.getExecutedClassMethod());
			if (summary == null) {
				summary = new ProfileDataSummary(data.getExecutedClassMethod());
				map.put(data.getExecutedClassMethod(), summary);
			}
			summary.add(data);
		}
		List<ProfileDataSummary> data = new ArrayList<>(map.values());

		Collections.sort(data, new Comparator<ProfileDataSummary>() {
			@Override
			public int compare(ProfileDataSummary arg0, ProfileDataSummary arg1) {
				return arg0.getCount().compareTo(arg1.getCount()) * -1;
			}
		});
		try {
			String dumpFileName = isFirst ? "profile_bootstrap" : "profile";
			File dump = new File(ConfigProperty.HDIV_CONFIG_DIR.getValue(), dumpFileName + ".html");
			BufferedWriter writer = new BufferedWriter(new FileWriter(dump, false));
			try {
				writer.append("<html><head><style>");
				writer.append(CSS_STYLESHEET).append("</style>\n");
				writer.append("<script>").append(JAVASCRIPT).append("</script>\n");
				writer.append("</head>\n<body onload=\"onload()\">\n");

				writer.append("<h1>----------  Profile Dump --------</h1>\n");

				// These controls are read by the script's filter(), which hides callers with zero
				// request or tainted counts or whose text contains a comma-separated package, then
				// recomputes the shown totals.
				writer.append("<div class=\"filter\"> <span>Filter</span><div>\n");
				writer.append("<div><input type=\"checkbox\" id=\"request-filter-cb\"><label for=\"request-filter-cb\">Request</label></div>\n");
				writer.append("<div><input type=\"checkbox\" id=\"tainted-filter-cb\"><label for=\"tainted-filter-cb\">Tainted</label></div>\n");
				writer.append("<div><label for=\"package-filter-tx\">Exclude Packages</label><input type=\"text\" id=\"package-filter-tx\"></div>\n");
				writer.append("</div></div>\n");

				writer.append("<div style=\"margin-top:20px;\">").append("Request Count: ").append("<span>").append(Integer.toString(requestCount.size()));
				writer.append("</span></div>\n");

				Integer requestSize = 0;
				synchronized (requestCount) {
					for (HttpResponse res : requestCount) {
						requestSize += res.getByteArray().length;
					}
				}
				writer.append("<div>").append("Transfered Size: ").append("<span>").append(df.format(requestSize / 1024.0));
				writer.append("KB").append("</span></div>\n");

				writer.append("<div style=\"margin-top:20px;\">").append("Call Count: ").append("<span id='total-count'>").append(Long.toString(callCount));
				writer.append("</span></div>\n");

				writer.append("<div style=\"margin-top:20px;\">").append("Uncaught Call Count: ").append("<span>").append(Long.toString(uncaughtCallCount));
				writer.append("</span></div>\n");

				int index = 0;
				for (ProfileDataSummary value : data) {
					writer.append("<div class=\"data-summary\">");
					if (value.getCount() < 10) {
						writer.append("<div><div class=\"method-executed\">").append("...").append("</div></div></div>");
						break;
					}
					// The report name is passed as the path, so stack files land in a same-named
					// subdirectory, e.g. profile/stack-0-0.html.
					value.toString(true, writer, dumpFileName, index++);
					writer.append("</div>\n");

				}
				writer.append("</body></html>");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Clearing after the first dump keeps startup activity out of later reports.
		if (isFirst) {
			clear();
		}
		System.out.println("----------  End Dump: " + (System.currentTimeMillis() - timestart) + "ms --------");
	}

	/**
	 * Adds each distinct non-null response once, using equals on a linear scan under the list
	 * lock.
	 */
	public static void countResponse(HttpResponse httpResponse) {
		synchronized (requestCount) {
			if (httpResponse != null && !requestCount.contains(httpResponse)) {
				requestCount.add(httpResponse);
			}
		}
	}

	/**
	 * Stack items are hidden except the first child of each list, so a tree initially shows only
	 * its top frame.
	 */
	private static final String CSS_STYLESHEET = "body{font-family:\"Helvetica Neue\", Arial, sans-serif;}\n" + ".data-summary{padding:10px 0px;}\n" + ".data-summary-hidden{display:none;}\n"
			+ ".caller-info{margin-left:20px;}\n" + ".method-caller, .stack-element-more{font-size:13px;}\n" + ".less-than-10-data{margin-left:30px;}\n"
			+ ".stack{font-size:13px;}\n" + "ul.stack-elements, ul.stack-elements ul {\n" + " list-style: none;\n" + "  margin: 0;\n" + "  padding: 0;\n" + "}\n"
			+ "ul.stack-elements ul {margin-left: 10px;}\n" + "ul.stack-elements li {\n" + "  margin: 0;\n" + "  padding: 0 7px;\n" + "  line-height: 20px;\n" + "  color: #369;\n"
			+ "  font-size: 13px;\n" + "  cursor: pointer;\n" + "}\n" + "ul.stack-elements li.stack-siblings {\n" + "  border-left:1px solid rgb(100,100,100);\n" + "}\n"
			+ ".stack-elements li, .stack-elements ul{display:none;}\n"
			+ ".stack-elements li:first-child, .stack-elements ul:first-child{display:block !important;}\n" + "ul.stack-elements li:last-child {border-left:none;}\n"
			+ "ul.stack-elements li:before {\n" + "   position:relative;\n" + "   top:-0.3em;\n" + "   height:1em;\n" + "   width:12px;\n" + "   color:white;\n"
			+ "   border-bottom:1px solid grey;\n" + "   border-left:1px solid grey;\n" + "   content:\"\";\n" + "   display:inline-block;\n" + "   left:-7px;\n" + "}\n"
			+ "ul.stack-elements li.stack-siblings:before {\n" + "  border-left:none;\n" + "}\n" + "ul.stack-elements li:last-child:before {\n"
			+ "   border-left:1px solid grey;\n" + "}\n" + ".stack-element-more-count{font-size:10px;}\n" + ".stack-element-caller{margin-left:10px;}\n"
			+ ".stack-element-caller:hover{background-color:#efefef;}\n";
	/**
	 * onload wires clicks on stack items to toggle, which flips the display of the elements in the
	 * enclosing list, and the filter inputs to filter(). That function hides caller rows, then
	 * rewrites each summary header and the total-count element from the visible rows, taking the
	 * number before the first space of each row.
	 */
	private static final String JAVASCRIPT = "function parent(target, tag){\n" + "\twhile(target.tagName.toLowerCase() != tag){\n" + "\t\ttarget = target.parentNode;\n"
			+ "\t}\n" + "\treturn target;\n" + "}\n" + "function toggle(ev){\n" + "\tvar uls= parent(ev.target, 'ul').children;\n" + "\tfor (var i=0; i<uls.length; i++){\n"
			+ "\t\tif (uls[i].tagName.toLowerCase === 'li') continue;\n" + "\t\tuls[i].style.display = uls[i].style.display == 'block' ? 'none' : 'block';\n" + "\t}\n" + "}\n"
			+ "\n" + "function filter(reqFilter, taintFilter, packageFilter, reqCount, taintCount, ev){\n" + "\tvar showReq = reqFilter.checked;\n"
			+ "\tvar showTaint = taintFilter.checked;\n" + "\tfor (var i=0;i<reqCount.length; i++){\n" + "\t\tif (showReq && reqCount[i].innerText === \"0\")\n"
			+ "\t\t\treqCount[i].parentNode.parentNode.style.display = \"none\";\n" + "\t\telse \n" + "\t\t\treqCount[i].parentNode.parentNode.style.display = \"\";\n"
			+ "\t}\n" + "\tfor (var i=0;i<taintCount.length; i++){\n" + "\t\tif (showTaint && taintCount[i].innerText === \"0\")\n"
			+ "\t\t\ttaintCount[i].parentNode.parentNode.style.display = \"none\";\n" + "\t}\n" + "\tvar values = [];\n" + "\tif(packageFilter.value.length>0) {\n"
			+ "\t\tvalues = packageFilter.value.split(\",\");\n" + "\t}\n" + "\tfor (var i = 0; i < reqCount.length; i++) {\n" + "\t\tif(values.length>0) {\n"
			+ "\t\t\tfor (var z = 0; z < values.length; z++) {\n" + "\t\t\t\tif(reqCount[i].parentNode.parentNode.innerText.includes(values[z])) {\n"
			+ "\t\t\t\t\treqCount[i].parentNode.parentNode.style.display = \"none\";\n" + "\t\t\t\t}\n" + "\t\t\t}\n"
			+ "\t\t}\n" + "\t}\n" + "\tvar total = 0;\n" + "\tvar parents = [];\n" + "\tvar parentValues = [];\n"
			+ "\tfor (var i = 0; i < reqCount.length; i++) {\n" + "\t\tif(reqCount[i].parentNode.parentNode.style.display != \"none\") {\n"
			+ "\t\t\tvar text = reqCount[i].parentNode.parentNode.innerText;\n"
			+ "\t\t\tvar count = parseInt(text.substring(0, text.indexOf(' ')));\n"
			+ "\t\t\tvar element = reqCount[i].parentNode.parentNode.parentNode.parentNode\n" + "\t\t\ttotal += count;\n"
			+ "\t\t\tvar pos = parents.indexOf(element);\n" + "\t\t\tif(pos!=-1) {\n" + "\t\t\t\tparentValues[pos]+=count;\n"
			+ "\t\t\t} else {\n" + "\t\t\t\tparents[parents.length] = element;\n" + "\t\t\t\tparentValues[parentValues.length] = count;\n"
			+ "\t\t\t}\n" + "\t\t} else {\n"
			+ "\t\t\tvar element = reqCount[i].parentNode.parentNode.parentNode.parentNode;\n" + "\t\t\tvar pos = parents.indexOf(element);\n"
			+ "\t\t\tif(pos==-1) {\n" + "\t\t\t\tparents[parents.length] = element;\n" + "\t\t\t\tparentValues[parentValues.length]=0;\n"
			+ "\t\t\t}\n" + "\t\t} \n" + "\t}\n" + "\tfor (var i = 0; i < parents.length; i++) {\n"
			+ "\t\tvar textElement = parents[i].getElementsByClassName('method-executed')[0];\n"
			+ "\t\ttextElement.innerText = parentValues[i] + textElement.innerText.substring(textElement.innerText.indexOf(' '))\n" + "\t}\n"
			+ "\tvar totalCalls = document.getElementById(\"total-count\");\n" + "\tif(totalCalls) {\n" + "\t\ttotalCalls.innerText = total;\n" + "\t}\n" + "}\n" + "\n"
			+ "function onload(){\n" + "\tvar mores = document.getElementsByClassName('stack-element-more');\n" + "\tfor (var i=0; i<mores.length; i++){\n"
			+ "\t\tmores[i].addEventListener('click', toggle);\n" + "\t}\n" + "\t\n"
			+ "\tvar reqCount = document.getElementsByClassName('count-request');\n"
			+ "\tvar taintCount = document.getElementsByClassName('count-tainted');\n" + "\tvar reqFilter = document.getElementById('request-filter-cb');\n"
			+ "\tvar taintFilter = document.getElementById('tainted-filter-cb');\n" + "\tvar packageFilter = document.getElementById('package-filter-tx');\n" + "\tif (reqFilter)\n"
			+ "\t\treqFilter.addEventListener('change', filter.bind(this, reqFilter, taintFilter, packageFilter, reqCount, taintCount));\n" + "\tif (taintFilter)\n"
			+ "\t\ttaintFilter.addEventListener('change', filter.bind(this, reqFilter, taintFilter, packageFilter, reqCount, taintCount));\n" + "\tif (packageFilter)\n"
			+ "\t\tpackageFilter.addEventListener('change', filter.bind(this, reqFilter, taintFilter, packageFilter, reqCount, taintCount));\n" + "}\n";
}
