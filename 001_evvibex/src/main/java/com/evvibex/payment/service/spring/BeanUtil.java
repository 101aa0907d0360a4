/*
 * Loads the Spring context from security-context.xml once, on the first bean request, and serves
 * every later lookup from it.
 */
package com.evvibex.payment.service.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 取 security-context.xml 中声明的 Spring Bean
 */
public final class BeanUtil {
    private static ApplicationContext context = null;

    private BeanUtil() {
    }

    /**
     * Synchronized so concurrent first calls build a single context.
     */
    public static synchronized Object getBean(String name) {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("security-context.xml");
        }
        return context.getBean(name);
    }
}
