/*
 * Checks how an EnduroModel registers classes and properties from annotations, and what it refuses
 * to register.
 */
package com.welvomex.endurosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnduroModelTest {
    @Test
    public void declaresAnnotatedClassesAndTheirProperties() throws Exception {
        EnduroModel model = Task.model();

        EnduroClass<Task> task = model.findClass(Task.class);
        assertEquals(Task.NS + "Task", task.uri.uri);
        assertSame(Task.class, task.cls);
        // Properties are keyed by full URI, namespace plus name, and Task's annotations are
        // expected to yield six of them.
        assertEquals(6, task.properties.size());
        assertTrue(task.properties.containsKey(Task.NS + "links"));
        assertEquals(Task.NS + "title", model.findProperty(Task.TITLE).uri.uri);

        assertNull(model.findProperty("color"));
        // addProperty registers a name the model did not know, and later lookups return that same
        // instance.
        EnduroProperty color = model.addProperty("color");
        assertSame(color, model.findProperty("color"));
    }

    @Test
    public void refusesSamplelabsNamespaceAndUnannotatedClass() throws Exception {
        assertThrows(EnduroException.class, () -> new EnduroModel(EnduroModel.BaseUri));

        EnduroModel model = Task.model();
        // A failed declareObject throws and leaves no class registered for the unannotated type.
        assertThrows(EnduroException.class, () -> model.declareObject(Task.Plain.class));
        assertNull(model.findClass(Task.Plain.class));
    }
}
