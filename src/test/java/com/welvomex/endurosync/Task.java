/*
 * Declares the sync model the tests use: Task and Project as annotated EnduroObject classes in one
 * namespace, built by model(), plus two classes that are left out of it. Task counts the modify
 * and delete notifications that sync calls on it, so tests can check how often each one fired.
 */
package com.welvomex.endurosync;

/**
 * The model the tests declare: a task with a title, a size, a due date, tags, a parent task and
 * linked tasks. It counts the sync notifications it receives.
 */
@EnduroClassAnnotation(className = "Task")
public class Task extends EnduroObject {
    /**
     * Passed to EnduroModel as the namespace of the whole model.
     */
    public static final String NS = "http://welvomex.example/tasks/";

    /**
     * Each constant's value matches its annotation's propertyName, so code can name a property
     * through the constant.
     */
    @EnduroPropertyAnnotation(propertyName = "title")
    public static final String TITLE = "title";
    @EnduroPropertyAnnotation(propertyName = "size")
    public static final String SIZE = "size";
    @EnduroPropertyAnnotation(propertyName = "due")
    public static final String DUE = "due";
    @EnduroPropertyAnnotation(propertyName = "tags")
    public static final String TAGS = "tags";
    @EnduroPropertyAnnotation(propertyName = "parent")
    public static final String PARENT = "parent";
    @EnduroPropertyAnnotation(propertyName = "links")
    public static final String LINKS = "links";

    /**
     * Only syncModified and syncDeleted raise these, and nothing here resets them, so they hold
     * totals since the object was created.
     */
    public int modified;
    public int deleted;

    @Override
    public void syncModified() {
        modified++;
    }

    @Override
    public void syncDeleted() {
        deleted++;
    }

    /**
     * Builds a new model on every call; Plain and Unbuildable are never declared here.
     */
    public static EnduroModel model() throws EnduroException {
        EnduroModel model = new EnduroModel(NS);
        model.declareObject(Task.class);
        model.declareObject(Project.class);
        return model;
    }

    /** A second declared class sharing the title property. */
    @EnduroClassAnnotation(className = "Project")
    public static class Project extends EnduroObject {
        /**
         * Has the same name as Task.TITLE, so one property name appears in two declared classes.
         */
        @EnduroPropertyAnnotation(propertyName = "title")
        public static final String TITLE = "title";
    }

    /** A class without the class annotation. */
    public static class Plain extends EnduroObject {
    }

    /** A class the store cannot build: it has no public constructor. */
    static class Unbuildable extends EnduroObject {
    }
}
