/*
 * Stores users in an H2 in-memory table and serves three POST endpoints under "sanitizer".
 * doGetName returns a user's name when id and password match. doAddUser inserts a row for Jenkins
 * administrators. doReset deletes every row except admin when the caller gives admin's
 * credentials. The static block creates the table and seeds the admin row at class load, and each
 * request opens its own connection to the same named database. Each user-supplied value reaches
 * SQL only as a PreparedStatement parameter.
 */
package io.jenkins.plugins.toyplugin;

import hudson.Extension;
import hudson.model.RootAction;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletResponse;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.interceptor.RequirePOST;

@Extension
public class UserNameAction implements RootAction {

    static {
        try {
            // JDBC 드라이버 로드
            Class.forName("org.h2.Driver");
            Connection conn = getConnection();
            Statement stmt = conn.createStatement();

            // 테이블 생성
            String sqlCreateTable = "CREATE TABLE IF NOT EXISTS users "
                                  + "(id VARCHAR(255) PRIMARY KEY, "
                                  + " password VARCHAR(255) NOT NULL, "
                                  + " name VARCHAR(255) NOT NULL)";
            stmt.executeUpdate(sqlCreateTable);

            // 초기 계정 엔트리 추가
            stmt.executeUpdate("INSERT INTO users (id, password, name) VALUES ('admin', 'admin1234', 'secret')");

            stmt.close();
            conn.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Connection getConnection() throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the last connection
        // closes, so the table seeded here stays in place between requests while the JVM runs.
        String url = "jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1";
        return DriverManager.getConnection(url, "sa", "");
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getUrlName() {
        return "sanitizer";
    }

    @RequirePOST
    public void doGetName(StaplerRequest request, StaplerResponse response) throws IOException {
        // A missing parameter is null; bound as SQL NULL, "id = ?" is never true, so no row
        // matches and 400 is returned.
        String id = request.getParameter("ID");
        String pw = request.getParameter("PW");
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT name FROM users WHERE id = ? AND password = ?")) {
            stmt.setString(1, id);
            stmt.setString(2, pw);
            ResultSet rs = stmt.executeQuery();

            // id is the primary key, so at most one row can match.
            if (rs.next()) {
                String responseString = rs.getString("name");
                response.setContentType("text/plain");
                response.getWriter().write(responseString);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (SQLException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @RequirePOST
    public void doAddUser(StaplerRequest request, StaplerResponse response) throws IOException {
        // Uses Jenkins.get() directly; this class has no injected instance.
        if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        String id = request.getParameter("ID");
        String pw = request.getParameter("PW");
        String name = request.getParameter("NAME");
        try (Connection conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement("INSERT INTO users (id, password, name) VALUES (?, ?, ?)")) {
            stmt.setString(1, id);
            stmt.setString(2, pw);
            stmt.setString(3, name);
            // executeUpdate returns the number of rows inserted; a duplicate id, or a null id,
            // password or name, breaks a constraint and raises SQLException, which becomes a 500
            // "Database error".
            int result = stmt.executeUpdate();
            if (result > 0) {
                response.setContentType("text/plain");
                response.getWriter().write("ADDED");
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error adding user");
            }
        } catch (SQLException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database error");
        }
    }

    @RequirePOST
    public void doReset(StaplerRequest request, StaplerResponse response) throws IOException {
        String id = request.getParameter("ID");
        String pw = request.getParameter("PW");
        
        try (Connection conn = getConnection()) {
            // 계정 확인
            try (PreparedStatement checkStmt = conn.prepareStatement("SELECT COUNT(*) FROM users WHERE id = ? AND password = ?")) {
                checkStmt.setString(1, id);
                checkStmt.setString(2, pw);
                ResultSet rs = checkStmt.executeQuery();
                int userCount = 0;
                if (rs.next()) {
                    userCount = rs.getInt(1);
                }
                
                // Both a matching password and the id admin are needed; for example, another
                // user's correct credentials get 403.
                if (userCount > 0 && "admin".equals(id)) {
                    // The admin row is kept, so the credentials that gate this endpoint survive
                    // every reset.
                    try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM users WHERE id <> 'admin'")) {
                        int deletedRows = stmt.executeUpdate();
                        response.setContentType("text/plain");
                        // Reports how many rows were removed, which is 0 when only admin was left.
                        response.getWriter().write("Deleted rows: " + deletedRows);
                    } catch (SQLException e) {
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database error");
                    }
                } else {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied");
                }
            }
        } catch (SQLException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database error");
        }
    }

}
