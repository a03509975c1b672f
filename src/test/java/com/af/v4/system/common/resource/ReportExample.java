/*
 * Runs the library in a Spring context. For each alias given on the command line, it prints the
 * report's JSON parameters and source, or the error message.
 */
package com.af.v4.system.common.resource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.ReportMapper;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the library in a Spring context and prints each report named in args.
 */
public class ReportExample {
    public static void main(String[] args) {
        // Scanning com.af.v4.system.common registers ReportMapper and the beans it needs.
        // Try-with-resources closes the context at the end.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            ReportMapper mapper = context.getBean(ReportMapper.class);
            for (String alias : args) {
                // Each alias has its own try, so a failed lookup prints its message and the loop
                // moves on to the next alias.
                try {
                    AbstractResourceMapper.CommonResource resource = mapper.getResource(alias);
                    System.out.println(resource.getJsonParams());
                    System.out.println(resource.getSource());
                } catch (ServiceException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
}
