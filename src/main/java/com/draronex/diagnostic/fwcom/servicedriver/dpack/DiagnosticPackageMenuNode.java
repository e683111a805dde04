/*
 * Models a diagnostic package menu as a tree of folder and app nodes, each linked to its parent
 * and holding an ordered child list. Lookups start from a node whose text is "/" and walk down one
 * segment at a time by child text. Inserts instead match each child's full cumulative path and
 * create missing folder nodes along the way. An app is added by building its install-path folder
 * chain and turning the last node into an app node carrying the package info, and package search
 * by application id walks the whole subtree depth-first.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiagnosticPackageMenuNode implements Serializable {
    /**
     * 树的文件夹节点
     */
    public static final byte NODE_FOLDER = 0x00;
    /**
     * 树的叶子节点（代表一个app）
     */
    public static final byte NODE_APP = 0x01;

    /**
     * 节点文本
     */
    private String text;
    /**
     * 节点路径
     */
    private String path;
    /**
     * 节点类型，{@link #NODE_FOLDER} {@link #NODE_APP}
     */
    private byte type;
    /**
     * 诊断包的信息，在 type == 1的情况下有值
     */
    private DiagnosticPackageInfo packageInfo;
    /**
     * 父节点
     */
    private DiagnosticPackageMenuNode parent;
    /**
     * 子节点
     */
    private ArrayList<DiagnosticPackageMenuNode> children;

    private int rts;
    private int upgc;

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public byte getType()
    {
        return type;
    }

    public void setType(byte type)
    {
        this.type = type;
    }

    public DiagnosticPackageInfo getPackageInfo()
    {
        return packageInfo;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo)
    {
        this.packageInfo = packageInfo;
    }

    public DiagnosticPackageMenuNode getParent()
    {
        return parent;
    }

    public void setParent(DiagnosticPackageMenuNode parent)
    {
        this.parent = parent;
    }

    public ArrayList<DiagnosticPackageMenuNode> getChildren()
    {
        return children;
    }

    public void setChildren(ArrayList<DiagnosticPackageMenuNode> children)
    {
        this.children = children;
    }

    public int getRts()
    {
        return rts;
    }

    public void setRts(int rts)
    {
        this.rts = rts;
    }

    public int getUpgc()
    {
        return upgc;
    }

    public void setUpgc(int upgc)
    {
        this.upgc = upgc;
    }

    /**
     * Compares path, not text, whereas findNodeFromRoot recognizes a root by its text "/".
     */
    public boolean isRootNode()
    {
        return path.equals("/");
    }

    /**
     * Serialized by fastjson from the bean getters, so rts, upgc and nested children appear in the
     * output; parseJSON reads the same shape back through the setters.
     */
    public String toJSON()
    {
        return JSON.toJSONString(this);
    }

    public static DiagnosticPackageMenuNode parseJSON(String json)
    {
        return JSON.parseObject(json, DiagnosticPackageMenuNode.class);
    }

    /**
     * Returns the texts of this node's direct children in list order, or an empty array (not null)
     * when there are none.
     */
    public String[] getTopMenus()
    {
        if (children == null || children.size() == 0)
            return new String[0];

        String[] res = new String[children.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = children.get(i).getText();

        return res;
    }

    public DiagnosticPackageMenuNode findNodeFromRoot(String path)
    {
        return findNodeFromRoot(this, path);
    }

    /**
     * The lookup only succeeds when this node's text is "/"; a failed lookup yields null, which
     * getFirstLevelSubMenus turns into an empty array.
     */
    public String[] getVehicleFirstLevelSubMenus(String path)
    {
        return getFirstLevelSubMenus(findNodeFromRoot(path));
    }

    /**
     * 选择树节点
     * @param root     根节点
     * @param path     树节点路径，如：/audi/new audi q2/3.11.0
     */
    public static DiagnosticPackageMenuNode findNodeFromRoot(DiagnosticPackageMenuNode root, final String path)
    {
        // A null or empty path returns root before the root check below, so the given node comes
        // back even when it is not a tree root.
        String realPath = path;

        if (TextUtils.isEmpty(realPath))
            return root;
        // Relative input is accepted: "audi/q2" becomes "/audi/q2".
        if (!realPath.startsWith("/"))
            realPath = "/" + realPath;

        if (!root.getText().equals("/"))  // 如果不是根节点，则查不到
            return null;

        if (realPath.equals("/"))  // 要查找的是根节点
            return root;

        // 去掉末尾的 '/'
        if (realPath.endsWith("/"))
            realPath = realPath.substring(0, realPath.length() - 1);

        // Drops the leading slash before splitting, e.g. "/audi/new audi q2/3.11.0" gives ["audi",
        // "new audi q2", "3.11.0"], each compared to child text exactly and case-sensitively.
        String[] pathArray = realPath.substring(1).split("/");
        for (int i = 0; i < pathArray.length; i++)
        {
            ArrayList<DiagnosticPackageMenuNode> children = root.getChildren();
            // Reaching a node without children before all segments are used returns null, even if
            // earlier segments matched.
            if (children == null || children.size() == 0)
                return null;

            // 未匹配到时保持在当前节点
            for (DiagnosticPackageMenuNode node : children)
                if (node.getText().equals(pathArray[i]))
                {
                    root = node;
                    break;
                }
        }

        return root;
    }

    public static String[] getFirstLevelSubMenus(DiagnosticPackageMenuNode parentNode)
    {
        if (parentNode == null || parentNode.getChildren() == null || parentNode.getChildren().size() == 0)
            return new String[0];

        String[] res = new String[parentNode.getChildren().size()];
        for (int i = 0; i < res.length; i++)
            res[i] = parentNode.getChildren().get(i).getText();

        return res;
    }

    /**
     * Searches pre-order: a node's own package is tested before its children, and the first match
     * in child order wins. Matching ignores case and also accepts the id with "PRG" appended, e.g.
     * stored "abc" matches "ABC" and "abcPrg".
     */
    public static DiagnosticPackageInfo findDiagnosticPackage(DiagnosticPackageMenuNode parentNode, String appId)
    {
        if (TextUtils.isEmpty(appId) || parentNode == null)
            return null;
        if (parentNode.packageInfo != null && parentNode.packageInfo.getApplicationId() != null)
            if (parentNode.packageInfo.getApplicationId().toLowerCase().equals(appId.toLowerCase())
                || (parentNode.packageInfo.getApplicationId() + "PRG").toLowerCase().equals(appId.toLowerCase()))
                return parentNode.packageInfo;

        if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0)
            return null;
        DiagnosticPackageInfo res = null;
        for (DiagnosticPackageMenuNode node : parentNode.getChildren())  // 循环children
        {
            // A null result means nothing in that child's subtree matched, so the loop moves on to
            // the next sibling.
            if ((res = findDiagnosticPackage(node, appId)) != null)
                return res;
        }
        return null;
    }

    /**
     * The last node keeps the install path as its path while its text becomes the package text, so
     * a later upsert of the same install path finds and updates this node. Example: "/audi/q2"
     * yields folder "audi" and an app node at "/audi/q2".
     */
    public static DiagnosticPackageMenuNode upsertNode(DiagnosticPackageMenuNode rootNode, final DiagnosticPackageInfo diagPackage)
    {
        DiagnosticPackageMenuNode node = upsertFolderNode(rootNode, diagPackage.getInstallPath());
        if (node == null)
            return null;

        node.setPackageInfo(diagPackage);
        node.setText(diagPackage.getText());
        node.setType(NODE_APP);

        return node;
    }

    /**
     * 更新或添加 文件夹节点
     * 数据更新成功后，会返回更新/添加的节点
     * @param rootNode      树的根节点
     * @param folderPath    文件夹路径
     */
    public static DiagnosticPackageMenuNode upsertFolderNode(DiagnosticPackageMenuNode rootNode, String folderPath)
    {
        // 去掉末尾的 '/'
        if (folderPath.endsWith("/"))
            folderPath = folderPath.substring(0, folderPath.length() - 1);

        // folderPath must start with "/", since substring(1) drops the first character
        // unconditionally; "/audi/q2/" thus splits to ["audi", "q2"].
        String[] pathArray = folderPath.substring(1).split("/");

        String path = "";
        for (int i = 0; i < pathArray.length; i++)
        {
            // path accumulates the full prefix, "/audi" then "/audi/q2", and children are matched
            // against it rather than against their text.
            path += "/" + pathArray[i];

            ArrayList<DiagnosticPackageMenuNode> children = rootNode.getChildren();
            DiagnosticPackageMenuNode node = null;

            if (children != null)  // 查找对应节点
            {
                for (DiagnosticPackageMenuNode child : children)
                    if (child.getPath().equals(path))  // 找到了 应该是非根节点
                    {
                        node = child;
                        break;
                    }
            }

            if(node == null)  // 未找到对应节点,进行添加
            {
                // New folders start with an empty list so later segments can be appended under
                // them, and record the current node as parent.
                node = new DiagnosticPackageMenuNode();
                node.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                node.setType(NODE_FOLDER);
                node.setText(pathArray[i]);
                node.setPath(path);
                node.setPackageInfo(null);
                node.setParent(rootNode);

                if (children == null)  // 新建的节点都有 children, 只有传入的根节点可能没有
                    rootNode.setChildren(new ArrayList<DiagnosticPackageMenuNode>());

                rootNode.children.add(node);  // 添加
            }

            // Descends into the found or new node; after the loop the node for the last segment is
            // returned.
            rootNode = node;
        }

        return rootNode;
    }

    public String toShortString()
    {
        // Recurses into children through toShortArrayString, so the whole subtree is printed;
        // packageInfo uses its own toShortString, and parent is left out so the upward link is not
        // followed.
        final StringBuilder sb = new StringBuilder("{")
                .append("\"text\":\"")
                .append(text).append('\"')
                .append(",\"path\":\"")
                .append(path).append('\"')
                .append(",\"type\":").append(type)
                .append(",\"packageInfo\":")
                .append(packageInfo == null ? "null" : packageInfo.toShortString())
                .append(",\"children\":").append(toShortArrayString(children))
                .append(",\"rts\":").append(rts)
                .append(",\"upgc\":").append(upgc)
                .append('}');
        return sb.toString();
    }

    public static String toShortArrayString(List<DiagnosticPackageMenuNode> data)
    {
        // A null list prints as "null" and an empty one as "[]".
        if (data == null)
            return "null";
        if (data.size() == 0)
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        // i counts items so a comma follows every item but the last, e.g. three children give
        // "[a,b,c]".
        int i = 0;
        for (DiagnosticPackageMenuNode itemData : data)
        {
            if (itemData == null)
                sb.append("null");
            else
                sb.append(itemData.toShortString());

            if (i < data.size() - 1)
                sb.append(",");
            i++;
        }
        sb.append("]");

        return sb.toString();
    }
}
