/*
 * Checks, through JUnit 3 tests, how NXAttributeType builds and queries a set of attribute values
 * that are either hierarchical (tree) or flat (partition). Two pairs of helpers build nested
 * Vectors of raw rows. The type row holds an ID, a kind flag "T" or "F" and a name, and its fourth
 * element is a Vector of value rows, each holding a value ID, a name and a parent ID. Each test
 * builds a fresh type, either from those rows or from a name and a boolean. It then reads the
 * values back through the tree model, ID lookups, description lists, slash-separated paths and
 * child lists. No state is shared between tests, and setUp and tearDown only call the superclass.
 */
package com.lordara.eam.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class TestAttributeType extends TestCase {
    /**
     * Parent ID given to value "01" in the tree data; the tree tests expect that value as the
     * first child of the model root, so this constant marks the top of the hierarchy.
     */
    private static final String PARENT_ID_OF_ROOT = "000000000000000000";
    /**
     * Parent ID put on every partition row; partition values have no parent, so the same constant
     * is reused for all three rows.
     */
    private static final String PARENT_ID_OF_PARTITION = "999999999999999999";

    /**
     * JUnit 3 passes the test method name here, so each instance runs one test method.
     */
    public TestAttributeType(String name) {
        super(name);
    }

    /**
     * Runs every test method with the text runner when the class is started as a plain program.
     */
    public static void main(String args[]) {
        TestRunner.run(TestAttributeType.class);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Builds types from only a name and a tree flag, with no values, and checks that both are
     * kept: true gives a tree type, false a partition type.
     */
    public void testNXAttributeTypeWithoutValue() {
        String treeDescription = "부서";
        String partitionDescription = "직위";
        // 트리형 속성을 생성하는 테스트
        NXAttributeType typeTree = new NXAttributeType(treeDescription, true);
        assertEquals(treeDescription, typeTree.getDescription());
        assertEquals(true, typeTree.isTree());

        // 구분자형 속성을 생성하는 테스트
        NXAttributeType typePartition = new NXAttributeType(partitionDescription, false);
        assertEquals(partitionDescription, typePartition.getDescription());
        assertEquals(false, typePartition.isTree());
    }

    /**
     * The type row is read by position: ID first, then the kind flag, then the name, then the
     * value Vector as the fourth element, so the order of these adds matters.
     */
    private Vector makeRawDataForTree() {
        // Vector(1) : 속성타입에 대한 정보 Vector
        Vector rawTreeTypeData = new Vector();
        // String : 속성타입 ID
        rawTreeTypeData.add("00000000");
        // String : 속성타입 종류 (F=구분자형, T=트리형)
        rawTreeTypeData.add("T");
        // String : 속성타입 명
        rawTreeTypeData.add("부서");
        // Vector(2..N) : 속성타입에 속해있는 값 Vector
        rawTreeTypeData.add(makeRawValueDataForTree());
        return rawTreeTypeData;
    }

    /**
     * Builds five rows whose third element names the parent by value ID. "02" and "05" hang under
     * "01", and "03" and "04" hang under "02", so the tree is three levels deep.
     */
    private Vector makeRawValueDataForTree() {
        // Vector(2..N) : 각 속성에 대한 정보 Vector
        Vector rawTreeData = new Vector();
        // Reassigned to a new Vector for each row, because adding the same instance each time
        // would make every row the same object.
        Vector rawTreeValueData = null;

        // 생명은행
        //      > 영업부
        //          > 영업실
        //          > 영업기획실
        //      > 기획부
        // String : 속성값 ID
        // String : 속성값 명
        // String : 부모 속성값 ID

        // String : 속성값 ID
        rawTreeValueData = new Vector();
        rawTreeValueData.add("01");
        // String : 속성값 명
        rawTreeValueData.add("생명은행");
        // String : 부모 속성값 ID
        rawTreeValueData.add(PARENT_ID_OF_ROOT);
        rawTreeData.add(rawTreeValueData);

        // String : 속성값 ID
        rawTreeValueData = new Vector();
        rawTreeValueData.add("02");
        // String : 속성값 명
        rawTreeValueData.add("영업부");
        // String : 부모 속성값 ID
        rawTreeValueData.add("01");
        rawTreeData.add(rawTreeValueData);

        // String : 속성값 ID
        rawTreeValueData = new Vector();
        rawTreeValueData.add("03");
        // String : 속성값 명
        rawTreeValueData.add("영업실");
        // String : 부모 속성값 ID
        rawTreeValueData.add("02");
        // Both "03" and "04" have parent "02"; the order in which they are added sets the child
        // indexes that the tree-walk test relies on.
        rawTreeData.add(rawTreeValueData);
        
        // String : 속성값 ID
        rawTreeValueData = new Vector();
        rawTreeValueData.add("04");
        // String : 속성값 명
        rawTreeValueData.add("영업기획실");
        // String : 부모 속성값 ID
        rawTreeValueData.add("02");
        rawTreeData.add(rawTreeValueData);

        // String : 속성값 ID
        rawTreeValueData = new Vector();
        rawTreeValueData.add("05");
        // String : 속성값 명
        rawTreeValueData.add("기획부");
        // String : 부모 속성값 ID
        rawTreeValueData.add("01");
        rawTreeData.add(rawTreeValueData);

        return rawTreeData;
    }

    /**
     * Walks the model down from its root. Child 0 of the root is "01", child 0 of "01" is "02",
     * and child 1 of "02" is "04", the second row with parent "02".
     */
    public void testNXAttributeTypeWithTreeValue() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());
        assertEquals("00000000", type.getID());
        assertEquals("부서", type.getDescription());
        assertEquals(true, type.isTree());

        // The root node itself is not checked; the first data value sits one level below it.
        TreeModel treeModel = type.getTreeModel();
        TreeNode rootNode = (TreeNode) treeModel.getRoot();

        // 생명은행
        //      > 영업부
        //          > 영업실
        //          > 영업기획실
        //      > 기획부
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        // 생명은행
        node = (DefaultMutableTreeNode) treeModel.getChild(rootNode, 0);
        // Each node's user object is the NXAttributeValue, so the cast gives access to its
        // description.
        value = (NXAttributeValue)node.getUserObject();
        assertEquals("생명은행", value.getDescription());

        // 영업부
        node = (DefaultMutableTreeNode) treeModel.getChild(node, 0);
        value = (NXAttributeValue)node.getUserObject();
        assertEquals("영업부", value.getDescription());

        // 영업기획실
        node = (DefaultMutableTreeNode) treeModel.getChild(node, 1);
        value = (NXAttributeValue)node.getUserObject();
        assertEquals("영업기획실", value.getDescription());
    }

    /**
     * Same layout as the tree data but with kind flag "F", so the type is built as a partition.
     */
    private Vector makeRawDataForPartition() {
        // Vector(1) : 속성타입에 대한 정보 Vector
        Vector rawPartitionTypeData = new Vector();
        // String : 속성타입 ID
        rawPartitionTypeData.add("00000000");
        // String : 속성타입 종류 (F=구분자형, T=트리형)
        rawPartitionTypeData.add("F");
        // String : 속성타입 명
        rawPartitionTypeData.add("직위");
        // Vector(2..N) : 속성타입에 속해있는 값 Vector
        rawPartitionTypeData.add(makeRawValueDataForPartition());
        return rawPartitionTypeData;
    }

    /**
     * Three rows, all with the same parent constant, so none of them is nested under another.
     */
    private Vector makeRawValueDataForPartition() {
        // Vector(2..N) : 각 속성에 대한 정보 Vector
        Vector rawPartitionData = new Vector();
        Vector rawPartitionValueData = null;

        // 사장
        // 부장
        // 사원
        // String : 속성값 ID
        // String : 속성값 명
        // String : 부모 속성값 ID(구분자형에서는 상위 계급이 없는 것이기 때문에 의미 없음)

        // String : 속성값 ID
        rawPartitionValueData = new Vector();
        rawPartitionValueData.add("01");
        // String : 속성값 명
        rawPartitionValueData.add("사장");
        // String : 부모 속성값 ID
        rawPartitionValueData.add(PARENT_ID_OF_PARTITION);
        rawPartitionData.add(rawPartitionValueData);

        // String : 속성값 ID
        rawPartitionValueData = new Vector();
        rawPartitionValueData.add("02");
        // String : 속성값 명
        rawPartitionValueData.add("부장");
        // String : 부모 속성값 ID
        rawPartitionValueData.add(PARENT_ID_OF_PARTITION);
        rawPartitionData.add(rawPartitionValueData);

        // String : 속성값 ID
        rawPartitionValueData = new Vector();
        rawPartitionValueData.add("03");
        // String : 속성값 명
        rawPartitionValueData.add("사원");
        // String : 부모 속성값 ID
        rawPartitionValueData.add(PARENT_ID_OF_PARTITION);
        rawPartitionData.add(rawPartitionValueData);

        return rawPartitionData;
    }

    /**
     * In a partition every value is a direct child of the model root, at indexes 0, 1 and 2 in row
     * order.
     */
    public void testNXAttributeTypeWithPartitionValue() {
        NXAttributeType type = new NXAttributeType(makeRawDataForPartition());
        assertEquals("00000000", type.getID());
        assertEquals("직위", type.getDescription());
        assertEquals(false, type.isTree());

        TreeModel treeModel = type.getTreeModel();
        TreeNode rootNode = (TreeNode) treeModel.getRoot();

        // 사장
        // 부장
        // 사원
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        // 사장
        node = (DefaultMutableTreeNode) treeModel.getChild(rootNode, 0);
        value = (NXAttributeValue)node.getUserObject();
        assertEquals("사장", value.getDescription());

        // 부장
        node = (DefaultMutableTreeNode) treeModel.getChild(rootNode, 1);
        value = (NXAttributeValue)node.getUserObject();
        assertEquals("부장", value.getDescription());

        // 사원
        node = (DefaultMutableTreeNode) treeModel.getChild(rootNode, 2);
        value = (NXAttributeValue)node.getUserObject();
        assertEquals("사원", value.getDescription());
    }

    /**
     * For "04" the path is expected to run from the top down: "01", then "02", then "04". An
     * unknown ID gives an empty Vector rather than an exception. In a partition, the path holds
     * only the value itself.
     */
    public void testGetAttributeValuePath() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());

        // 영업기획실은 영업부 하위에 있음
        //      생명은행
        //          > 영업부
        //          | > 영업실
        //          | > 영업기획실
        //          > 기획부
        Vector path = type.getAttributeValuePath("04");
        assertEquals("생명은행", ((NXAttributeValue) path.get(0)).getDescription());
        assertEquals("영업부", ((NXAttributeValue) path.get(1)).getDescription());
        assertEquals("영업기획실", ((NXAttributeValue) path.get(2)).getDescription());

        path = type.getAttributeValuePath("없는ID");
        // An empty result, not null or an exception, is the expected answer for an ID that is not
        // present.
        assertEquals(0, path.size());

        // 구분자형 Path 테스트
        type = new NXAttributeType(makeRawDataForPartition());
        path = type.getAttributeValuePath("03");
        assertEquals("사원", ((NXAttributeValue) path.get(0)).getDescription());
    }

    /**
     * Reverse lookup: a list of descriptions from the top down resolves to the ID of its last
     * element, "04" here. In the partition, a one-element list resolves to "03".
     */
    public void testGetAttributeValueIdByDescriptionPath() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());
        // 영업기획실은 영업부 하위에 있음
        //      생명은행
        //          > 영업부
        //          | > 영업실
        //          | > 영업기획실
        //          > 기획부
        List path = new ArrayList();
        path.add("생명은행");
        path.add("영업부");
        path.add("영업기획실");
        String valueId = type.getAttributeValueIdByDescriptionPath(path);
        assertEquals("04", valueId);

        // 구분자형 Path 테스트
        type = new NXAttributeType(makeRawDataForPartition());
        path = new ArrayList();
        path.add("사원");
        valueId = type.getAttributeValueIdByDescriptionPath(path);
        assertEquals("03", valueId);
    }

    /**
     * Paths are slash-separated descriptions starting at the top value, given either as
     * NXAttributePath or as a plain string, and both forms must give the same value. A path with
     * an unknown last segment must throw IllegalArgumentException.
     */
    public void testGetValue() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());

        assertEquals("생명은행", type.getValue(new NXAttributePath("/생명은행")).getDescription());
        assertEquals("영업기획실", type.getValue(new NXAttributePath("/생명은행/영업부/영업기획실")).getDescription());

        assertEquals("생명은행", type.getValue("/생명은행").getDescription());
        assertEquals("영업기획실", type.getValue("/생명은행/영업부/영업기획실").getDescription());

        try {
            type.getValue(new NXAttributePath("/생명은행/없는부서"));
            fail("Invalid Path. It must fail!!");
        } catch (IllegalArgumentException e) {
            // Reached only when the exception is thrown; the assertion records the expected
            // outcome.
            assertTrue(true);
        }
    }

    /**
     * Same paths as testGetValue, but reading only the description string, in both the object form
     * and the string form.
     */
    public void testGetValueDescription() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());

        assertEquals("생명은행", type.getValueDescription(new NXAttributePath("/생명은행")));
        assertEquals("영업기획실", type.getValueDescription(new NXAttributePath("/생명은행/영업부/영업기획실")));

        assertEquals("생명은행", type.getValueDescription("/생명은행"));
        assertEquals("영업기획실", type.getValueDescription("/생명은행/영업부/영업기획실"));

        try {
            type.getValue(new NXAttributePath("/생명은행/없는부서"));
            fail("Invalid Path. It must fail!!");
        } catch (IllegalArgumentException e) {
            assertTrue(true);
        }
    }

    /**
     * A tree type reports the description of its top value. A partition has no single top value,
     * so the same call must throw IllegalStateException.
     */
    public void testGetRootValueForTree() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());
        assertEquals("생명은행", type.getRootValueDescription());

        type = new NXAttributeType(makeRawDataForPartition());
        try {
            type.getRootValueDescription();
            fail("Patition type doesn't hava root. It must fail!!");
        } catch (IllegalStateException e) {
            assertTrue(true);
        }
    }

    /**
     * For a tree, a root value is added first so that a two-segment path can be added beneath it.
     * For a partition, both a bare name and the same name with a leading slash are accepted and
     * read back by the bare name. A name containing a slash between two parts is hierarchical and
     * must throw IllegalArgumentException.
     */
    public void testAddValue() {
        NXAttributeType type = new NXAttributeType("부서", true);
        type.addValueToRoot("생명은행");
        type.addValue("/생명은행/영업부");
        assertEquals("영업부", type.getValueDescription("/생명은행/영업부"));

        type = new NXAttributeType("직위", false);
        type.addValue("사장");
        assertEquals("사장", type.getValueDescription("사장"));
        type.addValue("/사장");
        assertEquals("사장", type.getValueDescription("사장"));
        try {
            type.addValue("차장/부장");
            fail("Patition type can't have hierarchical value. It must fail!");
        } catch (IllegalArgumentException e) {
            assertTrue(true);
        }
    }

    /**
     * addValueToRoot sets the top value of a tree. On a partition it still adds a value, which is
     * then found by its bare description.
     */
    public void testAddValueToRoot() {
        NXAttributeType type = new NXAttributeType("부서", true);
        type.addValueToRoot("생명은행");
        assertEquals("생명은행", type.getRootValueDescription());

        type = new NXAttributeType("직위", false);
        type.addValueToRoot("사장");
        assertEquals("사장", type.getValueDescription("사장"));
    }

    /**
     * containsValue takes a description path and containsValueById takes a value ID. Neither is
     * expected to throw for unknown input; both return false instead.
     */
    public void testContainsValue() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());
        assertEquals(true, type.containsValue("/생명은행/영업부"));
        assertEquals(false, type.containsValue("/생명은행/없는부서"));
        assertEquals(true, type.containsValueById("01"));
        assertEquals(false, type.containsValueById("없는ID"));
    }

    /**
     * getSons returns only direct children, in row order. Value "02" has two children, "03" and
     * "04", while "05" has none and gives an empty list. An unknown path must throw
     * IllegalArgumentException.
     */
    public void testGetSons() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());
        List attributeValues = type.getSons("/생명은행/영업부");
        assertEquals(2, attributeValues.size());
        assertEquals("영업실", ((NXAttributeValue) attributeValues.get(0)).getDescription());
        assertEquals("영업기획실", ((NXAttributeValue) attributeValues.get(1)).getDescription());

        attributeValues = type.getSons("/생명은행/기획부");
        assertEquals(0, attributeValues.size());

        // 없는 부서를 선택한 경우 에러가 발생해야 함
        try {
            attributeValues = type.getSons("/생명은행/없는부서");
            fail("Invalid Path. It must fail!!");
        } catch (IllegalArgumentException e) {
            assertTrue(true);
        }
    }

    /**
     * getPath maps a value ID back to its description path; for "02" that is the name of "01"
     * followed by its own name. An unknown ID must throw IllegalArgumentException.
     */
    public void testGetPath() {
        NXAttributeType type = new NXAttributeType(makeRawDataForTree());
        NXAttributePath path = type.getPath("02");
        assertEquals("/생명은행/영업부", path.toString());

        try {
            type.getPath("없는AttributeValueId");
            fail("Invalid attribute value id. It must fail!!");
        } catch (IllegalArgumentException e) {
            assertTrue(true);
        }
    }

    /**
     * getAllValues lists every value: 3 for the partition and 5 for the tree. The expected tree
     * order equals the row order, which here also matches a depth-first walk: 01, 02, 03, 04, 05.
     */
    public void testGetAllValues() {
        NXAttributeType type = new NXAttributeType(makeRawDataForPartition());
        List values = type.getAllValues();
        assertEquals(3, values.size());
        assertEquals("사장", ((NXAttributeValue) values.get(0)).getDescription());
        assertEquals("부장", ((NXAttributeValue) values.get(1)).getDescription());
        assertEquals("사원", ((NXAttributeValue) values.get(2)).getDescription());

        type = new NXAttributeType(makeRawDataForTree());
        values = type.getAllValues();
        assertEquals(5, values.size());
        assertEquals("생명은행", ((NXAttributeValue) values.get(0)).getDescription());
        assertEquals("영업부", ((NXAttributeValue) values.get(1)).getDescription());
        assertEquals("영업실", ((NXAttributeValue) values.get(2)).getDescription());
        assertEquals("영업기획실", ((NXAttributeValue) values.get(3)).getDescription());
        assertEquals("기획부", ((NXAttributeValue) values.get(4)).getDescription());
    }
}
