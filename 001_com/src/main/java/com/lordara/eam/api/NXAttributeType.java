package com.lordara.eam.api;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * 속성 종류 개체 클래스
 *
 * 속성 종류 중 하나를 표현하는 클래스.
 * ID, 설명, 구분(분할형/계층형) 등의 정보와 속성 하위 값들을 관리한다.
 *
 * @see    NXAttributeTypeSet
 * @see    NXAttribute
 * @see    NXAttributeValue
 */
public class NXAttributeType
{
    // 속성 종류 ID
    private String id;

    // 속성 종류의 설명
    private String description;

    // 속성 종류의 구분
    // 경로를 간단히 나타낼 수 있는 분할형일 수 있고 깊게 구조화된 선택을 할 수 있는 계층형일 수 있다.
    private boolean isTree;

    // 각 속성 값을 관리하는 Tree 자료구조
    private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    // 각 속성 값을 관리하는 검색용 Map
    private Map valueid2nxvalue;

    /**
     * 생성자
     *
     * 설명과 구분(분할형/계층형)으로 속성 종류를 생성하는 메소드
     */
    public NXAttributeType(String description, boolean isTree)
    {
        this.description = description;
        this.isTree = isTree;

        // This constructor leaves the ID null and the ID map empty; values enter the tree only
        // through the add methods.
        valueid2nxvalue = new HashMap();
    }

    /**
     * 생성자
     *
     * 저장소에서 읽어들인 Row 정보를 바탕으로 속성 종류를 생성하기 위한 생성자
     */
    NXAttributeType(List rawData)
    {
        // Row layout: 0 is the ID, 1 the tree flag, 2 the description and 3 the list of value
        // rows.
        id = (String) rawData.get(0);
        String isTreeStr = (String) rawData.get(1);
        // Only the exact string "T" marks a tree type; any other value makes it a partition type.
        this.isTree = isTreeStr.equals("T");
        description = (String) rawData.get(2);

        valueid2nxvalue = new HashMap();
        // 저장소에서 읽은 각 속성 값의 부모 ID를 이용하여
        // 속성 값들의 부모 자식관계를 복구한다.
        List attributeValueIds = (List) rawData.get(3);
        setAttributeValues(attributeValueIds);
    } // end NXAttributeType

    /**
     * 속성 값 설정 메소드
     *
     * 저장소에서 읽어들인 정보를 바탕으로 속성 값 리스트를 생성하기 위한 메소드
     */
    private void setAttributeValues(List rawData)
    {
        // Groups values by parent ID so that each level can be attached in one pass, whatever
        // order the rows arrive in.
        Map valueMap = new HashMap();

        for (int i = 0; i < rawData.size(); i++)
        {
            List attributeValue = (List) rawData.get(i);
            NXAttributeValue attrValue = new NXAttributeValue(attributeValue);
            String parentId = attrValue.getParentID();
            if (!valueMap.containsKey(parentId))
            {
                valueMap.put(parentId, new ArrayList());
            }
            List valueList = (List) valueMap.get(parentId);
            valueList.add(attrValue);
        }

        // 최상위 path id 저장.
        String rootid = null;
        if (isTree)
        {
            rootid = "000000000000000000";
            root.setUserObject(rootid);
        }
        else
        {
            rootid = "999999999999999999";
        }
        // Only values whose parent ID equals this root ID are attached below the root. Rows whose
        // parent chain never reaches it stay out of both the tree and the ID map.
        root.setUserObject(rootid);

        // 최상위 값 아래층 값들부터 넣는다. 이때 재귀함수로 함.
        makeAttributeValuesTreeModel(valueMap, rootid, root);
    }

    // 속성 값 트리 모델 생성 메소드
    private void makeAttributeValuesTreeModel(Map valueMap, String superid, DefaultMutableTreeNode superNode)
    {
        if (!valueMap.containsKey(superid))
        {
            return;
        }

        // Siblings keep the order of the rows read from storage, because each group list was
        // filled in row order.
        List valueList = (List) valueMap.get(superid);
        int n = valueList.size();

        for (int i = 0; i < n; i++)
        {
            NXAttributeValue attValue = (NXAttributeValue) valueList.get(i);
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(attValue);
            superNode.insert(childNode, superNode.getChildCount());
            // The ID map is filled only here, while loading stored rows. Values added later
            // through addValue or addValueToRoot are placed in the tree but never entered in the
            // map, so getNXAttributeValueById cannot find them, while containsValueById, which
            // walks the tree, can.
            valueid2nxvalue.put(attValue.getID(), attValue);
            makeAttributeValuesTreeModel(valueMap, attValue.getID(), childNode);
        }
    } // end private void makeAttributeValuesTreeModel

    /**
     * 속성 값 정보 획득 메소드
     *
     * 속성 값 ID를 이용하여 속성값 객체를 획득하기 위한 메소드
     *
     * @param   valueid 획득하고자 하는 속성값의 ID
     * @return  valueid가 가리키는 속성값 객체
     */
    public NXAttributeValue getNXAttributeValueById(String valueid)
    {
        return (NXAttributeValue) valueid2nxvalue.get(valueid);
    }


    // Getters & Setters
    public String getID()
    {
        return this.id;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * isTree()와 같은 값을 반환한다.
     */
    public boolean getIsTree()
    {
        return isTree();
    }

    public boolean isTree()
    {
        return this.isTree;
    }

    /**
     * 이 속성 종류의 속성 값들의 tree model 얻기
     */
    public TreeModel getTreeModel()
    {
        return new NXTreeModel(root);
    }

    // toString
    public String toString()
    {
        return getDescription();
    }


    // methods for attributeValues

    /**
     * 주어진 ID의 속성 값까지의 경로에 있는 속성 값들의 Vector를 반환하는 메소드.
     */
    public Vector getAttributeValuePath(String attrvalueid)
    {
        Vector path = new Vector();
        makeNXAttributeValuePath(root, attrvalueid, path);
        return path;
    }


    /**
     * parentNode 아래에서 attributeValueId의 속성 값을 찾으며 경로를 path에 채우는 메소드.
     */
    private boolean makeNXAttributeValuePath(DefaultMutableTreeNode parentNode, String attributeValueId, Vector path)
    {

        Enumeration children = parentNode.children();
        while (children.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
            Object obj = node.getUserObject();
            if (obj instanceof NXAttributeValue)
            {
                NXAttributeValue value = (NXAttributeValue) obj;
                // Each value is put at index depth minus one, which works only because on entry
                // the path holds exactly the ancestors of parentNode. A subtree that fails removes
                // its own value before returning, so a sibling's value lands in the freed slot.
                int level = node.getLevel() - 1;
                path.add(level, value);

                if (attributeValueId.equals(value.getID()))
                {
                    return true;
                }

                if (makeNXAttributeValuePath(node, attributeValueId, path))
                {
                    return true;
                }
            }
        }

        // Every failing node removes its own value here. The root holds a String rather than a
        // value, so after a miss the caller gets an empty Vector, not an exception.
        Object obj = parentNode.getUserObject();
        if (obj instanceof NXAttributeValue)
        {
            NXAttributeValue value = (NXAttributeValue) obj;
            path.remove(value);
        }
        return false;
    }

    /**
     * 주어진 설명 경로에 위치한 속성 값의 ID를 반환하는 메소드.
     *
     * @param   path 최상위부터 차례로 나열한 속성 값 설명들의 List
     * @return  path가 가리키는 속성 값의 ID
     */
    public String getAttributeValueIdByDescriptionPath(List path)
    {
        Enumeration children = root.children();
        boolean found = false;
        DefaultMutableTreeNode node = null;

        for (int i = 0; i < path.size(); i++)
        {
            found = false;
            String description = (String) path.get(i);

            while (children.hasMoreElements())
            {
                node = (DefaultMutableTreeNode) children.nextElement();
                Object obj = node.getUserObject();

                if (obj instanceof NXAttributeValue)
                {
                    NXAttributeValue value = (NXAttributeValue) obj;
                    String savedDescription = value.getDescription();

                    if (description.equals(savedDescription))
                    {
                        found = true;
                        break;
                    }
                }
            }
            // The next level is searched among the children of the last node examined. When
            // nothing matched, the loop breaks just below, so that node's children are never used.
            children = node.children();

            if (found)
            {
                if (i == path.size() - 1)
                {
                    return ((NXAttributeValue) node.getUserObject()).getID();
                }
            }
            else
            {
                break;
            }
        }

        // An empty path skips the loop and also ends here, so it never returns an ID.
        throw new IllegalArgumentException("속성 종류[" + getDescription() + "]의 속성값" + path + "가" +
                                           " 저장소에 존재하지 않습니다. 확인하여 주십시오.");
    } // end public String getAttributeValueIdByDescriptionPath

    /**
     * 주어진 descriptionPath에 해당하는 값 객체 반환.
     */
    NXAttributeValue getValue(NXAttributePath descriptionPath)
    {
        return recurToGetValue(root, descriptionPath);
    }

    /**
     * String type으로 받는 path를 주어진 descriptionPath에 해당하는 값 객체 반환.
     */
    public NXAttributeValue getValue(String descriptionPathString)
    {
        return getValue(new NXAttributePath(descriptionPathString));
    }

    /**
     * 주어진 parentNode에서 부터 하위 노드를 재귀호출을 통해 searching 하여
     * 지정된 remainedPath에 해당하는 NXAttributeValue 객체를 찾아서 반환.
     *
     * @param       parentNode      - searching을 시작할 기준이 되는 노드
     * @param       remainedPath    - searching 대상 노드의 상대 path
     * @return      remainedPath에 해당하는 값 객체
     */
    private NXAttributeValue recurToGetValue(DefaultMutableTreeNode parentNode, NXAttributePath remainedPath)
    {
        int size = parentNode.getChildCount();
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            // The path is matched one token per level: get(1) is compared with this level's
            // descriptions and getSubPath(2) is passed down. When siblings share a description,
            // only the first one is ever searched.
            if (value.getDescription().equals(remainedPath.get(1)))
            {
                if (remainedPath.getDepth() <= 1)
                {
                    return value;
                }
                else
                {
                    return recurToGetValue(node, remainedPath.getSubPath(2));
                }
            }
        }

        throw new IllegalArgumentException("Invalid Path. Can't find nodes [" + remainedPath + "]");
    }


    /**
     * 주어진 경로의 속성값의 설명을 반환하는 메소드.
     *
     * @param   descriptionPath 속성 값 경로
     * @return  descriptionPath가 가리키는 속성값의 설명
     */
    String getValueDescription(NXAttributePath descriptionPath)
    {
        return getValue(descriptionPath).getDescription();
    }

    /**
     * 주어진 descriptionPathString을 이용한 값 설명 반환.
     *
     * @param       descriptionPathString - descriptionPath를 String으로 받는 param.
     */
    public String getValueDescription(String descriptionPathString)
    {
        return getValueDescription(new NXAttributePath(descriptionPathString));
    }


    /**
     * 최상위 값 반환.
     *
     * @return      Root 속성 값 객체.(계층형에서만 사용)
     */
    public NXAttributeValue getRootValue()
    {
        if (!isTree())
        {
            throw new IllegalStateException("This type is partition type. There isn't root.");
        }

        // In a tree type the first child of the root node is taken as the single top value.
        DefaultMutableTreeNode node = root.getChildCount() == 0 ? null : (DefaultMutableTreeNode) root.getChildAt(0);

        if (node == null)
        {
            throw new IllegalStateException("This type has no root. Maybe it has not initiated yet.");
        }

        return (NXAttributeValue) node.getUserObject();
    }

    /**
     * 최상위 값 설명 반환.
     *
     * @return      가장 상위의 값 설명.
     */
    public String getRootValueDescription()
    {
        return getRootValue().getDescription();
    }


    /**
     * descriptionPath 속성값을 보유한 NXAttribute 값의 추가.
     *
     * @param       descriptionPath - 추가할 대상의 parent와 추가될 값의 description 정보가 포함된 path
     */
    public void addValue(NXAttributePath descriptionPath)
    {
        if (isTree())
        {
            // In a tree type the last token is the new value and everything before it names the
            // parent, which must already exist.
            NXAttributePath parentDescriptionPath = new NXAttributePath(descriptionPath.getParentPath());
            addValue(parentDescriptionPath, descriptionPath.getSelf());
        }
        else
        {
            // A partition type keeps all values directly under the root, so only one-level paths
            // are accepted.
            if (descriptionPath.getDepth() != 1)
            {
                throw new IllegalArgumentException("Partition type can have 1-depth value Only!!");
            }

            addValueToRoot(descriptionPath.getSelf());
        }
    }

    /**
     * String을 이용한 descriptionPath의 속성값을 보유한 NXAttribute 값의 추가.
     *
     * @param       descriptionPathString - 추가할 대상의 parent와 추가될 값의 description 정보가 포함된 path
     */
    public void addValue(String descriptionPathString)
    {
        NXAttributePath descriptionPath = new NXAttributePath(descriptionPathString);
        addValue(descriptionPath);
    }


    /**
     * parentDescriptionPath 아래에 값을 추가.
     *
     * @param       parentDescriptionPath - 추가할 대상 Parent 값의 Path
     * @param       valueDescription - 추가할 대상의 Description
     */
    public void addValue(NXAttributePath parentDescriptionPath, String valueDescription)
    {
        if (!isTree())
        {
            throw new IllegalStateException("This method is unavailable in partition type.");
        }

        recurToAddValue(root, parentDescriptionPath, valueDescription);
    }

    /**
     * 주어진 parentNode 부터 하위 노드를 재귀호출을 통해 searching 하여
     * 지정된 remainedParentPath에 해당하는 NXAttribute의 노드를 찾아서 valueDescription에 해당하는
     * 속성값을 추가하는 메소드.
     *
     * @param       parentNode           - searching을 시작할 기준이 되는 노드
     * @param       remainedParentPath   - 추가할 대상 Parent 값의 Path 상대경로
     * @param       valueDescription     - 추가할 대상 값의 Description
     */
    private void recurToAddValue(DefaultMutableTreeNode parentNode, NXAttributePath remainedParentPath,
                                 String valueDescription)
    {
        int size = parentNode.getChildCount();
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            // The parent path is walked one token per level, and the first sibling with a matching
            // description wins.
            if (value.getDescription().equals(remainedParentPath.get(1)))
            {
                if (remainedParentPath.getDepth() <= 1)
                {
                    // The new value is built from its description only and appended as the last
                    // child. Sibling descriptions are not checked for duplicates.
                    NXAttributeValue newValue = new NXAttributeValue(valueDescription);
                    node.add(new DefaultMutableTreeNode(newValue));
                    return;
                }
                else
                {
                    recurToAddValue(node, remainedParentPath.getSubPath(2), valueDescription);
                    return;
                }
            }
        }

        throw new IllegalArgumentException("Invalid Path. Can't find nodes [" + remainedParentPath + "]");
    }


    /**
     * 상위 값들을 root 아래에 추가하는 메소드.
     *     속성값들 중에 최상위 값들만 루트 아래에 추가. 단, depth가 1이어야 함.
     *
     * @param       valueDescription - 추가된 속성 값을 root 값 아래로 추가
     */
    public void addValueToRoot(String valueDescription)
    {
        NXAttributePath path = new NXAttributePath(valueDescription);

        // The path is parsed only to check that the description has a single level. The raw string
        // is what gets stored.
        if (path.getDepth() == 1)
        {
            NXAttributeValue value = new NXAttributeValue(valueDescription);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(value);
            root.add(node);
        }
        else
        {
            throw new IllegalArgumentException("Invalid Attribute Value Description[" + valueDescription + "]");
        }
    }


    /**
     * 속성값 객체의 존재 유무를 반환하는 메소드
     *
     * @param       descriptionPath - 확인 대상경로
     * @return      존재유무 true/false
     */
    boolean containsValue(NXAttributePath descriptionPath)
    {
        return recurToContainsValue(root, descriptionPath);
    }

    /**
     * 속성값 객체의 존재 유무를 반환하는 메소드
     *
     * @param       descriptionPathString - 확인 대상경로
     * @return      존재유무 true/false
     */
    public boolean containsValue(String descriptionPathString)
    {
        return recurToContainsValue(root, new NXAttributePath(descriptionPathString));
    }

    /**
     * 주어진 parentNode 부터 하위 노드를 재귀호출을 통해 searching 하여
     * 지정된 remainedPath에 해당하는 NXAttribute의 노드가 있으면 true를, 없으면 false를 반환하는 메소드.
     *
     * @param       parentNode      - searching을 시작할 기준이 되는 노드
     * @param       remainedPath    - 확인 대상경로
     * @return      remainedPath에 해당하는 값이 있다면 true를, 없다면 false를 반환
     */
    private boolean recurToContainsValue(DefaultMutableTreeNode parentNode, NXAttributePath remainedPath)
    {
        int size = parentNode.getChildCount();
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            if (value.getDescription().equals(remainedPath.get(1)))
            {
                if (remainedPath.getDepth() <= 1)
                {
                    return true;
                }
                else
                {
                    return recurToContainsValue(node, remainedPath.getSubPath(2));
                }
            }
        }

        // A missing path yields false here, where the other path walks throw
        // IllegalArgumentException.
        return false;
    }


    /**
     * 속성값 객체가 존재 유무를 반환하는 메소드
     *
     * @param       valueId 속성값 ID
     * @return      valueId를 가진 속성값이 이 속성종류에 있는지 여부
     */
    public boolean containsValueById(String valueId)
    {
        return recurToContainsValueId(root, valueId);
    }

    /**
     * 주어진 parentNode 부터 하위 노드를 재귀호출을 통해 searching 하여
     * 지정된 노드가 있으면 true를, 없으면 false를 반환하는 메소드.
     *
     * @param       parentNode          - searching을 시작할 기준이 되는 노드
     * @param       attributeValueId    - 확인 대상 속성값 ID
     * @return      attributeValueId에 해당하는 값이 있다면 true를, 없다면 false를 반환
     */
    private boolean recurToContainsValueId(DefaultMutableTreeNode parentNode, String attributeValueId)
    {
        int size = parentNode.getChildCount();
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            // Unlike the description walks, this one searches every subtree, depth first, until an
            // ID matches.
            if (value.getID().equals(attributeValueId))
            {
                return true;
            }
            if (recurToContainsValueId(node, attributeValueId))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * 자식 속성값들을 가져오는 메소드
     *
     * @param       parentDescriptionPath - 현재 Tree에 속한 속성값의 path
     * @return      하위 객체들을 반환
     */
    List getSons(NXAttributePath parentDescriptionPath)
    {
        return recurToGetSons(root, parentDescriptionPath);
    }

    /**
     * descriptionPath의 sons를 가져오는 메소드를 String parameter를 이용하여 가져오도록 정의.
     *
     * @param       parentDescriptionPathString - sons 를 가져올 대상 속성값의 path
     */
    public List getSons(String parentDescriptionPathString)
    {
        return getSons(new NXAttributePath(parentDescriptionPathString));
    }

    /**
     * 주어진 parentNode 부터 하위 노드를 재귀호출을 통해 searching 하여
     * 지정된 remainedPath에 해당하는 NXAttribute의 sons를 반환하는 메소드.
     *
     * @param       parentNode      - searching을 시작할 기준이 되는 노드
     * @param       remainedPath    - sons를 가져올 대상 대상경로
     * @return      remainedPath에 해당하는 값의 sons를 반환
     */
    private List recurToGetSons(DefaultMutableTreeNode parentNode, NXAttributePath remainedPath)
    {
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;
        int size = parentNode.getChildCount();

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            if (value.getDescription().equals(remainedPath.get(1)))
            {
                // Only direct children are returned; a leaf gives an empty list.
                if (remainedPath.getDepth() <= 1)
                {
                    List sons = new ArrayList();
                    int sonsCount = node.getChildCount();

                    for (int j = 0; j < sonsCount; j++)
                    {
                        DefaultMutableTreeNode sonNode = (DefaultMutableTreeNode) node.getChildAt(j);
                        sons.add(sonNode.getUserObject());
                    }

                    return sons;
                }
                else
                {
                    return recurToGetSons(node, remainedPath.getSubPath(2));
                }
            }
        }

        throw new IllegalArgumentException("Invalid Path. Can't find nodes [" + remainedPath + "]");
    }


    /**
     * 속성값 ID로 해당 속성값이 위치한 경로를 반환하는 메소드.
     *
     * @param   attributeValueId 속성 값 ID
     * @return  attributeValueId가 가리키는 속성값의 설명 경로
     */
    public NXAttributePath getPath(String attributeValueId)
    {
        List pathTokens = new ArrayList();
        recurToGetPath(root, attributeValueId, pathTokens);

        // An empty token list is the only sign that the ID was not found in the tree.
        if (pathTokens.size() == 0)
        {
            throw new IllegalArgumentException("Invalid attribute value ID [" + attributeValueId + "]");
        }

        return new NXAttributePath(pathTokens);
    }

    /**
     * 해당 attributeValueId에 해당하는 노드를 찾아 그 노드의 경로를 pathTokens에 저장하는 메소드.
     *
     * @param       parentNode       - 검색을 시작할 노드
     * @param       attributeValueId - 찾으려고 하는 값의 ID
     * @param       pathTokens       - 검색 결과인 경로를 저장할 List
     * @return      발견하면 true를, 발견하지 못하면 false를 반환
     */
    private boolean recurToGetPath(DefaultMutableTreeNode parentNode, String attributeValueId, List pathTokens)
    {
        int size = parentNode.getChildCount();
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            if (value.getID().equals(attributeValueId))
            {
                pathTokens.add(value.getDescription());
                return true;
            }

            if (recurToGetPath(node, attributeValueId, pathTokens))
            {
                // The matched value was added first and each ancestor is inserted in front while
                // unwinding, so the tokens come out top-down. For root > A > B with B as target,
                // the list goes from [B] to [A, B].
                pathTokens.add(0, value.getDescription());
                return true;
            }
        }
        return false;
    }


    /**
     * 본 속성종류가 가진 속성값들의 List를 반환하는 메소드.
     *
     * @return  본 속성종류의 속성값들 List
     */
    public List getAllValues()
    {
        List values = new ArrayList();
        recurToGetAllValues(root, values);
        return values;
    }

    /**
     * 주어진 parentNode 부터 하위 노드를 재귀호출을 통해 searching 하여
     * 모든 노드를 values에 저장하는 메소드.
     *
     * @param       parentNode       - 검색을 시작할 노드
     * @param       values           - 검색 결과를 저장할 List
     */
    private void recurToGetAllValues(DefaultMutableTreeNode parentNode, List values)
    {
        int size = parentNode.getChildCount();
        DefaultMutableTreeNode node = null;
        NXAttributeValue value = null;

        for (int i = 0; i < size; i++)
        {
            node = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            value = (NXAttributeValue) node.getUserObject();

            // Values are collected in pre-order: each parent comes before its children, and
            // siblings keep their tree order.
            values.add(value);

            recurToGetAllValues(node, values);
        }
    }


} // end class NXAttributeType
