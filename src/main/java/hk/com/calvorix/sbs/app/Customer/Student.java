/*
 * Holds one student's code, school code, name and class number, each set once in the constructor
 * and never changed; only the code and the name can be read back.
 */
package hk.com.calvorix.sbs.app.Customer;

/**
 * One student of the logged-in customer, as listed by student.php?action=list.
 */
public class Student {
    private final String studentCode;
    private final String schoolCode;
    private final String name;
    private final String classNo;

    public Student(String studentCode, String schoolCode, String name, String classNo) {
        this.studentCode = studentCode;
        this.schoolCode = schoolCode;
        this.name = name;
        this.classNo = classNo;
    }

    public String getStudentCode() {
        return studentCode;
    }

    public String getName() {
        return name;
    }
}
