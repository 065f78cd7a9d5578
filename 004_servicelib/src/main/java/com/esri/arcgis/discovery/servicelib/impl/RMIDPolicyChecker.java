/*
 * Decides whether an RMI activation group's launch request may run. checkExecCommand checks the
 * raw command array, the command path, the command options and three property overrides against
 * values the constructor builds once, and throws SecurityException at the first mismatch. The
 * constructor fills a set of permitted executables for the current operating system, a set of
 * permitted classpaths from ServerContextFactory, and two single URLs. All of these are
 * lower-cased through StringUtil.normalize, and the helper predicates lower-case each incoming
 * value the same way, so comparisons ignore case. Message and key text comes from a static table
 * built in the static initializer.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RMIUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.rmi.activation.ActivationGroupDesc;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

  public class RMIDPolicyChecker {
    private static final String marker;
  
  
    
    /**
     * Lower-cased executable paths, holding either the Windows pair or the Linux pair from
     * ServerContextFactory; if a pair is equal, the set keeps one entry.
     */
    private Set<String> allowedExecutables;
  
  
    
    /**
     * Lower-cased classpaths accepted for the classpath override; identical results from the
     * builder calls collapse into one entry.
     */
    private Set<String> allowedClasspaths;
  
    
    /**
     * Starts as "" and is replaced in the constructor, so it is never null when equals is called
     * on it.
     */
    private String serverImplUrl;
  
    
    private String securityPolicyUrl;
  
    
    /**
     * Indexed by fixed positions in the code below, so changing the order of entries changes which
     * messages and property keys are used.
     */
    private static final String[] stringTable;
  
    
    /**
     * Checks run in a fixed order and the first failure throws, so a bad command array is reported
     * before a bad command path or property.
     */
    public void checkExecCommand(ActivationGroupDesc desc, String[] command) throws SecurityException {
      System.out.println(stringTable[2]);
      // A null command fails here, so the later null check on command only guards the loop.
      if (!isAllowedCommand(command)) {
        throw new SecurityException(stringTable[5] + Arrays.asList(command));
      }
      if (command != null) {
        // the entries are only walked through, nothing is done with them
        for (String str : command) {
        }
      }
      ActivationGroupDesc.CommandEnvironment commandEnvironment = desc.getCommandEnvironment();
      if (!isAllowedExecutable(commandEnvironment.getCommandPath())) {
        throw new SecurityException(stringTable[11] + commandEnvironment.getCommandPath());
      }
      String[] commandOptions = commandEnvironment.getCommandOptions();
      // Null or empty options pass; a single option is enough to reject the request.
      if (commandOptions != null && commandOptions.length > 0) {
        // the service host's settings come as the property overrides checked below: no option is allowed
        throw new SecurityException(stringTable[5] + Arrays.asList(commandOptions));
      }
      Properties properties = desc.getPropertyOverrides();
      // Null overrides skip all three property checks, and each check applies only when its key is
      // present, so a missing key is accepted.
      if (properties != null) {
        if (properties.containsKey(stringTable[8]) && 
          !isAllowedClasspath(properties.getProperty(stringTable[13]))) {
          throw new SecurityException(stringTable[7] + properties
              .getProperty(stringTable[16]));
        }
        if (properties.containsKey(stringTable[14]) && 
          !isServerImplUrl(properties.getProperty(stringTable[10]))) {
          throw new SecurityException(stringTable[12] + properties
              .getProperty(stringTable[3]));
        }
        if (properties.containsKey(stringTable[9]) && 
          !isSecurityPolicyUrl(properties.getProperty(stringTable[6]))) {
          throw new SecurityException(stringTable[1] + properties
              .getProperty(stringTable[15]));
        }
      } 
      System.out.println(stringTable[4]);
    }
  
    
    /**
     * Order does not matter: the array passes if any entry is an allowed executable and any entry
     * matches the expected argument. A one-element array holding only an allowed executable
     * returns false, and so does an empty array.
     */
    private boolean isAllowedCommand(String[] command) {
      if (command == null)
        return false; 
      boolean hasExecutable = false;
      boolean hasExpectedArgument = false;
      for (String str : command) {
        if (isAllowedExecutable(str))
          hasExecutable = true; 
        // equalsIgnoreCase returns false for a null entry, so a null element never sets the flag.
        if (stringTable[0].equalsIgnoreCase(str))
          hasExpectedArgument = true; 
      } 
      return (hasExecutable && hasExpectedArgument);
    }
  
    
    /**
     * The candidate is lower-cased before lookup because the set holds only lower-cased entries,
     * so paths that differ only in case still match.
     */
    private boolean isAllowedExecutable(String path) {
      path = StringUtil.normalize(path, StringUtil.NormalizationType.LOWER);
      return this.allowedExecutables.contains(path);
    }
  
    
    private boolean isAllowedClasspath(String classpath) {
      classpath = StringUtil.normalize(classpath, StringUtil.NormalizationType.LOWER);
      return this.allowedClasspaths.contains(classpath);
    }
  
    
    /**
     * Exact equality after lower-casing: one URL is allowed, with no prefix or pattern matching.
     */
    private boolean isServerImplUrl(String url) {
      return this.serverImplUrl.equals(StringUtil.normalize(url, StringUtil.NormalizationType.LOWER));
    }
  
    
    private boolean isSecurityPolicyUrl(String url) {
      return this.securityPolicyUrl.equals(StringUtil.normalize(url, StringUtil.NormalizationType.LOWER));
    }
  
    
    /**
     * Any failure while building the allowed values becomes a RuntimeException, so the constructor
     * either returns a fully built checker or throws.
     */
    public RMIDPolicyChecker() {
      this.allowedExecutables = new HashSet<>();
      this.allowedClasspaths = new HashSet<>();
      this.serverImplUrl = "";
      this.securityPolicyUrl = "";
      try {
        // Only the current platform's executables are added, so a Windows path is rejected on
        // Linux and a Linux path on Windows.
        if (OSUtil.isWindows()) {
          this.allowedExecutables.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_WIN, StringUtil.NormalizationType.LOWER));
          this.allowedExecutables.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_WIN_11, StringUtil.NormalizationType.LOWER));
        } else {
          this.allowedExecutables.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_LINUX, StringUtil.NormalizationType.LOWER));
          this.allowedExecutables.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_LINUX_11, StringUtil.NormalizationType.LOWER));
        } 
        // Classpaths are built with the boolean both true and false, across several service names,
        // so each variant the factory can produce is accepted.
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, stringTable[18]), StringUtil.NormalizationType.LOWER));
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, stringTable[27]), StringUtil.NormalizationType.LOWER));
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, stringTable[22]), StringUtil.NormalizationType.LOWER));
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, stringTable[24]), StringUtil.NormalizationType.LOWER));
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, ServiceNameBuilder.buildFQServiceName(stringTable[21], stringTable[19], stringTable[20])), StringUtil.NormalizationType.LOWER));
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, ServiceNameBuilder.buildFQServiceName(stringTable[25], stringTable[17], stringTable[23])), StringUtil.NormalizationType.LOWER));
        // The empty service name variants are also allowed, with both values of the flag.
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true, ""), StringUtil.NormalizationType.LOWER));
        this.allowedClasspaths.add(StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false, ""), StringUtil.NormalizationType.LOWER));
        this.serverImplUrl = StringUtil.normalize(ServerContextFactory.getServerImplFileURL(), StringUtil.NormalizationType.LOWER);
        // The policy URL is derived from the home directory and the etc directory, then
        // lower-cased like the other stored values.
        this.securityPolicyUrl = StringUtil.normalize(RMIUtil.getArcSOCSecurityPolicyFileURL(PathFinder.getArcGISHomeDir(), 
              PathFinder.getEtcDir(false)), StringUtil.NormalizationType.LOWER);
      } catch (Throwable throwable) {
        // The message and stack trace are printed before the rethrow, so the cause is also visible
        // on standard output.
        System.out.println(stringTable[28] + throwable.getMessage());
        throwable.printStackTrace();
        throw new RuntimeException(stringTable[29], throwable);
      } 
      System.out.println(stringTable[26]);
    }
  
    
    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
      // The key depends only on position modulo 5; for example, index 7 gives 7 % 5 = 2, which
      // uses 86. Applying the same XOR a second time restores the input.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 50; break;
          case 1:
            key = 120; break;
          case 2:
            key = 86; break;
          case 3:
            key = 71; break;
          default:
            key = 17; break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      // intern returns the canonical instance, so equal results share one String object.
      return new String(chars).intern();
    }
  
    
    static {
      marker = decode("");
      // Thirty entries, indices 0 to 29, which the methods above refer to by position.
      stringTable = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
      };
    }
  }
