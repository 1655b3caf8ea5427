/*
 * Parses a text log line by line into a Vulnerabilities container, turning four record kinds
 * (source-code vulnerabilities, attacks, vulnerable dependencies and component dependencies) into
 * model objects. parse picks the kind from a marker in each line, getApp takes the application
 * name from the text before that marker, and completeLine joins continuation lines until a closing
 * bracket appears. The record builders then pull values out by substring position with attribute,
 * children, collectionAttribute and startStop. A failure on one record is printed and skipped, so
 * the rest of the log is still read.
 */
package org.velriren.ee.commons.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.client.VulnerabilitySource;
import org.velriren.ee.commons.threat.Confidence;
import org.velriren.ee.commons.threat.Evidence;
import org.velriren.ee.commons.threat.EvidenceCollection;
import org.velriren.ee.commons.threat.Identifier;

public class HdivLogReader {

   /**
    * Markers are found with contains; lines holding the console marker are ignored, and for the
    * others the first matching marker in parse decides the record kind.
    */
   private static final String COMMAND_CONSOLE_PREFIX = "CommandConsole [FINE]";
   private static final String SOURCE_CODE_VULNERABILITY_PREFIX = "SourceCodeVulnerability [";
   private static final String ATTACK_PREFIX = "Attack [";
   private static final String VULNERABLE_DEPENDENCY_PREFIX = "VulnerableDependency [";
   private static final String CDEPENDENCY_PREFIX = "CDependency [";

   /**
    * Matches the start of a real next attribute: a comma and space, a word or the literal
    * validation rule, then an equals sign; attribute uses it so that commas inside a value do not
    * end the value.
    */
   private static final Pattern attributePattern = Pattern.compile(", ([0-9A-Za-z_]*|validation rule)=");

   /**
    * getEventTime compares the position of the first space with the lengths of DATE_FORMAT (10)
    * and TIME_FORMAT (12) to tell which prefix a line has.
    */
   private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
   private static final String DATE_FORMAT = "yyyy-MM-dd";
   private static final String TIME_FORMAT = "HH:mm:ss,SSS";

   public static void main(String[] args) throws Exception {
      File f = new File("hdivAgentLog.hlg");
      HdivLogReader cr = new HdivLogReader();
      System.out.println(cr.parse(f));
   }

   /**
    * The FileReader is closed by the overload this delegates to.
    */
   public Vulnerabilities parse(File f) throws IOException {
      return parse(new BufferedReader(new FileReader(f)));
   }

   /**
    * A record helper may read more lines through completeLine, so the loop resumes after the last
    * line it consumed.
    */
   public Vulnerabilities parse(BufferedReader reader) throws IOException {
      Vulnerabilities v = new Vulnerabilities();
      try {
         String line = "";
         while ((line = reader.readLine()) != null) {
            // Each line has its own try, so a malformed record is reported with its text and the
            // loop goes on.
            try {
               if (line != null && !line.contains(COMMAND_CONSOLE_PREFIX)) {
                  if (line.contains(SOURCE_CODE_VULNERABILITY_PREFIX)) {
                     vulnerability(v, getApp(line, SOURCE_CODE_VULNERABILITY_PREFIX), completeLine(line, reader, SOURCE_CODE_VULNERABILITY_PREFIX));
                  } else if (line.contains(ATTACK_PREFIX)) {
                     attack(v, getApp(line, ATTACK_PREFIX), completeLine(line, reader, ATTACK_PREFIX));
                  } else if (line.contains(VULNERABLE_DEPENDENCY_PREFIX)) {
                     dependency(v, getApp(line, VULNERABLE_DEPENDENCY_PREFIX), completeLine(line, reader, VULNERABLE_DEPENDENCY_PREFIX));
                  } else if (line.contains(CDEPENDENCY_PREFIX)) {
                     odependency(v, getApp(line, CDEPENDENCY_PREFIX), completeLine(line, reader, CDEPENDENCY_PREFIX));
                  }
               }
            } catch (Exception ex) {
               System.out.println("Error parsing line:" + line);
               ex.printStackTrace();
            }
         }
      } finally {
         IOUtils.closeQuietly(reader);
      }
      return v;
   }

   /**
    * Keeps what follows the last "] " before the marker, e.g. "10:15:30,123 [FINE] shop Attack
    * [type=X" gives shop.
    */
   private String getApp(String line, String start) {
      line = line.substring(0, line.indexOf(start)).trim();
      return line.substring(line.lastIndexOf("] ") + 2);
   }

   /**
    * If a ']' follows the marker on the same line, the record is complete; otherwise later lines
    * are appended without separators, up to and including the first one holding ']', or until end
    * of stream.
    */
   private String completeLine(String line, BufferedReader reader, String start) throws IOException {
      String subdata = line.substring(line.indexOf(start), line.length());
      if (subdata.indexOf(']') >= 0) {
         return line;
      }
      StringBuilder sb = new StringBuilder();
      sb.append(line);
      while ((line = reader.readLine()) != null) {
         sb.append(line);
         if (line.indexOf(']') >= 0) {
            break;
         }
      }
      return sb.toString();
   }

   /**
    * Splits the text between "name={" and the next '}' on " ; ", trimming items and dropping blank
    * ones, e.g. sources={a ; b ; } gives [a, b]; an absent name gives an empty list.
    */
   private List<String> children(String line, String attribute) {
      String attributePrefix = attribute + "={";
      int start = line.indexOf(attributePrefix);

      List<String> children = new ArrayList<>(2);
      if (start != -1) {
         int end = line.indexOf('}', start);

         String[] items = line.substring(start + attributePrefix.length(), end).split(" ; ");
         for (String item : items) {
            String value = item.trim();
            if (value.length() > 0) {
               children.add(value);
            }
         }
      }

      return children;
   }

   private String attribute(String line, String attribute) {
      return attribute(line, '=', attribute);
   }

   /**
    * The value ends at the next comma that starts another attribute, else at the next ']', else at
    * the end of the text; null if the name is absent. In "url=/a?x=1, y, type=SQL" the text after
    * the first comma begins ", y", which the pattern rejects, so ", type=" three characters on
    * moves the end and url is "/a?x=1, y".
    */
   private String attribute(String line, char separator, String attribute) {
      String attributePrefix = attribute + separator;
      int start = line.indexOf(attributePrefix);
      if (start != -1) {
         int end = line.indexOf(',', start);
         if (end != -1) {
            // Se comprueba q la seguidiente coma realmente esta separando atributos
            String after = line.substring(end);
            Matcher m = attributePattern.matcher(after);
            if (m.find()) {
               int pos = m.start();
               if (pos > 0) {
                  end += pos;
               }
            }
         }
         if (end == -1) {
            end = line.indexOf(']', start);
         }
         if (end == -1) {
            end = line.length();
         }

         return line.substring(start + attributePrefix.length(), end);
      }
      return null;
   }

   /**
    * Returns the text between "name=[" and the first "]]", or to the end if none; an immediate ']'
    * (empty collection) or an absent name gives null. identifiers=[Identifier[type=a],
    * Identifier[type=b]] yields "Identifier[type=a], Identifier[type=b".
    */
   private String collectionAttribute(String line, String attribute) {
      String attributePrefix = attribute + "=[";
      int start = line.indexOf(attributePrefix);

      if (start != -1) {
         if (line.charAt(start + attributePrefix.length()) == ']') {
            return null;
         } else {
            int end = line.indexOf("]]", start);
            if (end == -1) {
               end = line.length();
            }

            return line.substring(start + attributePrefix.length(), end);
         }
      }
      return null;
   }

   /**
    * Builds one source per sources={...} entry, or uses the whole record as its single source when
    * that block is absent. lineNumber defaults to 0; a bad hash or score makes construction fail,
    * which is printed, and the record is not added.
    */
   private void vulnerability(Vulnerabilities v, String appName, String line) throws Exception {
      String type = attribute(line, "type");
      List<String> sourceLines = line.contains("sources={") ? children(line, "sources") : Collections.singletonList(line);
      List<VulnerabilitySource> sources = new ArrayList<>(sourceLines.size());
      for (String source : sourceLines) {
         String parameterName = attribute(source, "httpParameterName");
         String parameterValue = attribute(source, "httpOriginalValue");
         String paramType = attribute(source, "paramType");
         String origin = attribute(source, "origin");

         sources.add(new VulnerabilitySource(origin, paramType, parameterName, parameterValue));
      }
      String taintedValue = attribute(line, "taintedValue");
      String url = attribute(line, "url");
      String className = attribute(line, "className");
      String lineNumber = attribute(line, "lineNumber");
      String score = attribute(line, "score");
      String hash = attribute(line, "hash");

      try {
         Vulnerability vl = new Vulnerability(appName, 0L, Long.parseLong(hash), type, Double.parseDouble(score), url, taintedValue, className, lineNumber != null ? Integer.parseInt(lineNumber) : 0, sources);
         vl.setEventDate(getEventTime(line));
         v.getVulnerabilities().add(vl);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A first space at 12 means the line starts with a time only, which is joined to today's date;
    * at 10, the first 19 characters are a full date and time. For "10:15:30,123 [FINE]" the ",123"
    * after the pattern is ignored, so milliseconds are lost. Any other prefix or a parse error
    * gives null.
    */
   private Date getEventTime(String line) {
      Date dateParsed = null;
      int dateTimePos = line.indexOf(' ');
      try {
         if (dateTimePos == TIME_FORMAT.length()) {
            dateParsed = (new SimpleDateFormat(DATE_TIME_FORMAT)).parse((new SimpleDateFormat(DATE_FORMAT)).format(new Date()) + " " + line.substring(0, TIME_FORMAT.length()));
         } else if (dateTimePos == DATE_FORMAT.length()) {
            dateParsed = (new SimpleDateFormat(DATE_TIME_FORMAT)).parse(line.substring(0, DATE_TIME_FORMAT.length()));
         }
      } catch (ParseException e) {
         e.printStackTrace();
      }
      return dateParsed;
   }

   /**
    * cvssScore and hash are parsed outside the try, so a missing or non-numeric value reaches
    * parse, which reports the whole line.
    */
   private void dependency(Vulnerabilities v, String appName, String line) throws Exception {
      String dependency = attribute(line, "dependency");
      double score = Double.parseDouble(attribute(line, "cvssScore"));
      long hash = Long.parseLong(attribute(line, "hash"));
      String cveNumber = attribute(line, "cveNumber");
      String description = attribute(line, "description");
      try {
         v.getDependencies().add(new Dependency(appName, cveNumber, dependency, description, score, hash));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The literal text "null" in description becomes null. Evidence blocks are cut between fixed
    * following keys, so they must appear as versionEvidence, productEvidence, vendorEvidence, then
    * description. The record joins its application's list, which is created on first use.
    */
   private void odependency(Vulnerabilities v, String appName, String line) throws Exception {
      org.velriren.ee.commons.threat.Dependency d = new org.velriren.ee.commons.threat.Dependency();

      d.setFileName(attribute(line, "fileName"));
      d.setMd5sum(attribute(line, "md5sum"));
      d.setSha1sum(attribute(line, "sha1sum"));
      String description = attribute(line, "description");
      if ("null".equals(description)) {
         description = null;
      }
      d.setDescription(description);
      d.setGroupId(attribute(line, "groupId"));
      d.setArtifactId(attribute(line, "artifactId"));
      d.setVersion(attribute(line, "version"));

      String identifiers = collectionAttribute(line, "identifiers");
      if (identifiers != null) {
         // Each "],"-separated chunk is one identifier; an unknown confidence name makes
         // Confidence.valueOf throw, and parse reports the line.
         for (String string : identifiers.split("],")) {
            Identifier identifier = new Identifier(attribute(string, "type"), attribute(string, "value"), attribute(string, "url"));
            identifier.setConfidence(Confidence.valueOf(attribute(string, "confidence")));
            identifier.setDescription(attribute(string, "description"));
            identifier.setNotes(attribute(string, "notes"));
            d.getIdentifiers().add(identifier);
         }
      }

      d.setVersionEvidence(parseEvidence(startStop(line, "versionEvidence=", ", productEvidence=")));
      d.setProductEvidence(parseEvidence(startStop(line, "productEvidence=", ", vendorEvidence=")));
      d.setVendorEvidence(parseEvidence(startStop(line, "vendorEvidence=", ", description=")));

      Map<String, List<org.velriren.ee.commons.threat.Dependency>> odependencies = v.getODependencies();
      if (!odependencies.containsKey(appName)) {
         odependencies.put(appName, new ArrayList<org.velriren.ee.commons.threat.Dependency>());
      }
      odependencies.get(appName).add(d);
   }

   /**
    * Evidence entries come from list=[...] split on "], Evidence"; weights come from
    * weightedStrings=[...] up to its first ']', split on commas with blanks dropped, e.g. [a, , b]
    * gives [a, b].
    */
   private EvidenceCollection parseEvidence(String evidenceCollection) {
      EvidenceCollection collection = new EvidenceCollection();

      String list = collectionAttribute(evidenceCollection, "list");
      if (list != null) {
         for (String evid : list.split("], Evidence")) {
            Evidence evidence = new Evidence();
            evidence.setName(attribute(evid, "name"));
            evidence.setSource(attribute(evid, "source"));
            evidence.setValue(attribute(evid, "value"));
            evidence.setConfidence(Confidence.valueOf(attribute(evid, "confidence")));
            collection.getEvidence().add(evidence);
         }
      }

      String[] weighted = startStop(evidenceCollection, "weightedStrings=[", "]").split(",");
      List<String> weight = new ArrayList<>();
      for (String string : weighted) {
         if (string.trim().length() > 0) {
            weight.add(string.trim());
         }
      }
      collection.getWeighting().addAll(weight);

      return collection;
   }

   /**
    * Failures are rethrown with the line and both markers for context.
    */
   private String startStop(String line, String start, String end) {
      try {
         int startPos = line.indexOf(start) + start.length();
         return line.substring(startPos, line.indexOf(end, startPos));
      } catch (Exception e) {
         throw new RuntimeException("Error parsing:" + line + " start:" + start + " stop:" + end, e);
      }
   }

   /**
    * Unlike vulnerability, score uses a ':' separator and is 0.0 when missing or empty,
    * vulnerabilityHash is optional (null), and validation rule is looked up by its spaced name.
    */
   private void attack(Vulnerabilities v, String appName, String line) throws Exception {
      String type = attribute(line, "type");
      String actionTaken = attribute(line, "actionTaken");
      String url = attribute(line, "url");
      String paramValue = attribute(line, "paramValue");
      List<String> sourceLines = line.contains("sources={") ? children(line, "sources") : Collections.singletonList(line);
      List<Vulnerabilities.AttackSource> sources = new ArrayList<>(sourceLines.size());
      for (String source : sourceLines) {
         String paramName = attribute(source, "paramName");
         String originalParamValue = attribute(source, "originalParamValue");

         sources.add(new Vulnerabilities.AttackSource(paramName, originalParamValue));
      }
      String validationRule = attribute(line, "validation rule");
      String vulnerabilityHash = attribute(line, "vulnerabilityHash");
      double score = 0.0;
      String scoreAttr = attribute(line, ':', "score");
      if (scoreAttr != null && scoreAttr.length() > 0) {
         score = Double.parseDouble(scoreAttr);
      }

      try {
         Vulnerabilities.Attack vl = new Vulnerabilities.Attack(appName, type, url, paramValue, validationRule, actionTaken, score, vulnerabilityHash != null ? Long.valueOf(Long.parseLong(vulnerabilityHash)) : null, sources);
         vl.setEventDate(getEventTime(line));
         v.getAttacks().add(vl);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
