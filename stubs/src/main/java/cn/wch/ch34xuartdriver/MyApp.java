// Stand-in for the CH34x driver's application class: it holds the ready driver.
package cn.wch.ch34xuartdriver;

public class MyApp {
    public static CH34xUARTDriver driver = new CH34xUARTDriver();
}
