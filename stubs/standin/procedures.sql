-- Procedures of the SQL Server stand-in (stubs/standin/SqlServerStandIn.java): only their headers count.
CREATE PROCEDURE dbo.addOrder @id int, @name nvarchar(50), @note nvarchar(max) OUTPUT
AS
GO
CREATE PROCEDURE dbo.findOrder @id int, @total decimal(10, 2) OUTPUT
AS
GO
CREATE PROCEDURE sales.getTotal @orderId int, @total decimal(12,3) OUTPUT, @count int OUTPUT
AS
GO
create proc ping as
GO
