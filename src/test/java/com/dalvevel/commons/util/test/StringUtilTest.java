/*
 * Checks StringUtil.split on a mixed sentence by token count and two positions.
 */
package com.dalvevel.commons.util.test;

import com.dalvevel.commons.util.StringUtil;

import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class StringUtilTest extends TestCase
{
    public void testSplit()
    {
        String toSplit = "This is a test. Dr Caligari's cabinet(foo)-bar snargle:ardvaark,pig;kobuta,tanuki,kitsune,neko";
        List<String> foobar = StringUtil.split(toSplit);
        // Single spaces and punctuation are dropped while the lone letter a is kept, and
        // Caligari's stays one token.
        Assert.assertEquals(16, foobar.size());
        Assert.assertEquals("Caligari's", foobar.get(5));
        Assert.assertEquals("kobuta", foobar.get(12));
    }
}
