package org.velriren.ee.commons.web;

/**
 * spring-core's Ant-style path matcher (match, extractUriTemplateVariables).
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher {
}
